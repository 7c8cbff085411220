package app.ui.cache

import android.view.View
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap

/**
 * View 所属页面缓存
 */
val viewOwners = WeakHashMap<View, LifecycleOwner>()
