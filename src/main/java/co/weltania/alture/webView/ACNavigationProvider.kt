/*
 * Callbacks the web view client uses to report finished loads and errors.
 */
package co.weltania.alture.webView

interface ACNavigationProvider {
    fun webviewClientFinishedLoading()
    fun webviewClientReceivedError(errorCode: Int, description: String?)
}
