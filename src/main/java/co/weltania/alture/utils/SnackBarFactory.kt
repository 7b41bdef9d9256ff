/*
 * Builds styled error snackbars. The public method checks that the activity is still alive and
 * attaches the bar to its content view. The private overload colours the bar, centres multi-line
 * white text and adds a close-icon action that dismisses it. The bar is returned unshown, so the
 * caller must call show.
 */
package co.weltania.alture.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.weltania.alture.R

import com.google.android.material.snackbar.Snackbar

class SnackBarFactory {
  fun createErrorSnackBar(
    message: String,
    activity: Activity?,
    duration: Int
  ): Snackbar? {
    // Returns null for a missing, finishing or destroyed activity, so callers must handle null
    // instead of attaching a bar to a dead window.
    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
      val contentView = activity.findViewById<View>(android.R.id.content)
      return createErrorSnackBar(message, contentView, duration, activity)
    }
    return null
  }

  private fun createErrorSnackBar(
    message: String,
    layout: View,
    duration: Int,
    context: Context
  ): Snackbar {
    val snackBar = Snackbar.make(layout, message, duration)

    snackBar.view.setBackgroundColor(
      ContextCompat.getColor(
        context,
        R.color.ac_active_blue
      )
    )
    val textView =
      snackBar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    textView.setTextColor(Color.WHITE)
    textView.isSingleLine = false
    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
    textView.gravity = Gravity.CENTER

    // The action label is a single space, and an ImageSpan over range 0 to 1 draws the close
    // drawable in place of that one character.
    val cancelIcon = SpannableStringBuilder().apply {
      append(" ")
      val imgSpan = ImageSpan(context, R.drawable.ic_close_cross)
      setSpan(
        imgSpan,
        0,
        1,
        0
      )
    }
    snackBar.setActionTextColor(Color.WHITE)
    snackBar.setAction(cancelIcon) { snackBar.dismiss() }

    return snackBar
  }
}
