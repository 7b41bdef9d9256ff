/*
 * Holds an error's title and an optional message body.
 */
package co.weltania.alture.webView

data class ErrorMessage(
    val title: String,
    val message: String?
)
