// Stands in for Anko's ConstraintLayout helpers (org.jetbrains.anko.constraint.layout), which are not served.
package org.jetbrains.anko.constraint.layout

import android.view.ViewManager
import androidx.constraintlayout.widget.ConstraintLayout
import org.jetbrains.anko.custom.ankoView

fun ViewManager.constraintLayout(init: ConstraintLayout.() -> Unit = {}): ConstraintLayout =
    ankoView({ ConstraintLayout(it) }, 0, init)
