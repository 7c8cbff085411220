// Stands in for Anko (org.jetbrains.anko), which is not served: the view builders and view/params
// properties the app calls. A builder creates the view in its parent's context, runs the block on it,
// then adds it to the parent (a ViewManager), returns it unattached (a Context) or makes it the
// content view (an Activity).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.custom.ankoView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

private const val NO_GETTER = "Property does not have a getter"

// ---- layouts ----

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it) }, 0, init)

fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)

fun Context.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)

fun Activity.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout =
    ankoView({ _RelativeLayout(it) }, 0, init)

fun ViewManager.scrollView(init: ScrollView.() -> Unit = {}): ScrollView =
    ankoView({ ScrollView(it) }, 0, init)

// ---- views ----

fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)

fun ViewManager.space(init: Space.() -> Unit = {}): Space = ankoView({ Space(it) }, 0, init)

fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)

fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, 0, init)

fun ViewManager.imageButton(init: ImageButton.() -> Unit = {}): ImageButton = ankoView({ ImageButton(it) }, 0, init)

/** A spinner, its context themed with [theme] if one is given. */
fun ViewManager.progressBar(theme: Int = 0, init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it) }, theme, init)

fun ViewManager.themedProgressBar(theme: Int, init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it) }, theme, init)

/** A determinate bar in the platform's horizontal progress bar style. */
fun ViewManager.horizontalProgressBar(init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it, null, android.R.attr.progressBarStyleHorizontal) }, 0, init)

// ---- view properties (write-only) ----

var View.backgroundColor: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setBackgroundColor(value)

var View.backgroundColorResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))

var View.leftPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.rightPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var View.horizontalPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.verticalPadding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

// ---- layout params ----

/** The same margin on all four sides. */
var ViewGroup.MarginLayoutParams.margin: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setMargins(value, value, value, value)

fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)

fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)

fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)

fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
