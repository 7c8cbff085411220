/*
 * Mirrors the app's activities and fragments as a tree, grouping activities under a "Task" node
 * per task id and fragments under a "Layer" node per fragment id, and tracks each one's lifecycle
 * state. Activity callbacks create a pooled holder for each new activity. Fragment callbacks,
 * registered on each FragmentActivity, attach a holder under the owning activity the first time
 * that fragment reports an event. Each state change runs the holder's callback, which prunes
 * destroyed entries, pulls a resumed node and its ancestors forward, notifies listeners and
 * reschedules a delayed text dump of the tree. Only activities created after register get a node,
 * since onActivityCreated is the only place one is added.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.Event.ON_ANY
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.DESTROYED
import androidx.lifecycle.Lifecycle.State.INITIALIZED
import androidx.lifecycle.Lifecycle.State.RESUMED
import app.context.BuildFlags
import app.context.SynchronizedObjectPool
import app.format.Option
import app.format.partial
import app.log.Logger
import app.node.NodeTree
import app.result.Cancelable
import app.result.view.VisibilityCallback
import com.fenlenor.android.fragment.BaseFragment
import kotlin.jvm.internal.Ref

/**
 * A Runnable singleton, so it can post itself to the main handler as the debug dump task.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
object LifecycleHub : Runnable {

    /**
     * Holds Task and Layer group nodes plus lifecycle holders; every lookup below walks this tree
     * rather than keeping separate indexes.
     */
    private val tree = NodeTree()
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Gates only the delayed tree dump; lifecycle tracking and listener calls happen whether or
     * not it is set.
     */
    private var enabled = BuildFlags.isDebuggable
    private val activityListeners = ArrayList<(Activity, Event) -> Unit>()
    private val fragmentListeners = ArrayList<(Fragment, Event) -> Unit>()

    /**
     * Called with a parent node and an index, with the group label already fixed, e.g.
     * taskLookup(root, 7) finds or adds group "Task 7".
     */
    private val layerLookup = LifecycleHub::findOrCreateGroupNodeIfNeed partial "Layer"
    private val taskLookup = LifecycleHub::findOrCreateGroupNodeIfNeed partial "Task"



    val instance: LifecycleHub get() = this

    fun register(application: Application) : LifecycleHub {
        application.registerActivityLifecycleCallbacks(ActivityCallbacks)
        return this
    }

    fun setEnabled(value: Boolean) : LifecycleHub {
        enabled = value
        return this
    }

    /**
     * Adding an equal listener twice keeps one entry, but each call still returns its own handle
     * to the same listener.
     */
    fun addActivityListener(listener: (activity: Activity, event: Event) -> Unit) : Cancelable {
        synchronized(activityListeners) {
            if (!activityListeners.contains(listener))
                activityListeners.add(listener)
        }
        return ListenerHandle(activityListeners, listener)
    }

    private fun <T> notifyListeners(listeners: List<(T, Event) -> Unit>, target: T, event: Event) {
        synchronized(listeners) {
            // A copy, so a listener may cancel its own handle while it is notified.
            for (e in listeners.toList())
                e(target, event)
        }
    }



    /**
     * Events for objects with no node in the tree are silently dropped.
     */
    private fun handleEvent(target: Any, event: Event) {
        findNode(target)?.dispatchEvent(event)
    }

    private fun findNode(data: Any): LifecycleNode<*>? {
        val node = findTreeNode(data)
        val obj = node?.value
        return if (obj is LifecycleNode<*>) obj else null
    }

    /**
     * Matches with ==, breadth-first from the root, and returns the first LifecycleNode whose
     * bound value equals data, or null.
     */
    fun findTreeNode(data: Any): NodeTree.Node? {
        var foundNode: NodeTree.Node? = null
        tree.visitBreadthFirst {
            val obj = it.value
            val lifecycleNode = obj as? LifecycleNode<*>
            if (lifecycleNode != null && lifecycleNode.value == data) {
                foundNode = it
                return@visitBreadthFirst false
            }
            return@visitBreadthFirst true
        }
        return foundNode
    }



    /**
     * Searches the whole subtree under sub for a group with this label and index; only when none
     * exists is a new group added as a direct child of sub.
     */
    private fun findOrCreateGroupNodeIfNeed(sub: NodeTree.Node, type: String, index: Int) : NodeTree.Node {
        var foundNode: NodeTree.Node? = null
        sub.visitBreadthFirst {
            val obj = it.value
            if (obj is NamedNode && obj.label == type && obj.groupIndex == index) {
                foundNode = it
                return@visitBreadthFirst false
            }
            return@visitBreadthFirst true
        }
        return foundNode ?: sub.addChild(NamedNode(type, index))
    }



    private fun finishActivities(predicate: (activity: Activity) -> Boolean) {
        tree.visitDepthFirst {
            val obj = it.value
            if (obj is ActivityHolder && predicate(obj.value)) {
                obj.value.finish()
                return@visitDepthFirst true
            } else return@visitDepthFirst false
        }
    }

    fun finishAllActivities() = finishActivities { true }

    /**
     * Reads isDestroyed on each holder it meets and stops at the first one not yet destroyed, so
     * the result follows the current child order of the tree.
     */
    fun activeActivity() : Option<Activity> {
        val activity = Ref.ObjectRef<Activity>()
        tree.visitDepthFirst {
            val obj = it.value
            if (obj is ActivityHolder && !obj.isDestroyed) {
                activity.element = obj.value
                return@visitDepthFirst false
            } else return@visitDepthFirst true
        }
        return Option.of(activity.element)
    }

    /** The most recently resumed activity that is still resumed, if any. */
    fun topActivity() : Option<Activity> {
        val activity = Ref.ObjectRef<Activity>()
        tree.visitBreadthFirst(ActivityCaptor(activity))
        return Option.of(activity.element)
    }



    // Logs the tree below depth 2 as aligned text blocks.
    override fun run() {
        // Each node returned by collectAtDepth(2) is rendered and placed above the lines built so
        // far, then everything is re-padded to one width.
        val layers = tree
            .collectAtDepth(2)
            .fold(emptyList<String>()) { prev, node ->
                (describeNode(node) + prev).alignLines()
            }
        if (layers.isEmpty()) return
        var lines = layers
        // Strips shared two-space indents, e.g. lines "    A" and "    B" lose two spaces per pass
        // and become "A" and "B" after two passes.
        while (lines.last().startsWith("  ")) lines = lines.map { it.removePrefix("  ") }
        Logger.verbose(lines.joinToString(System.lineSeparator()))
    }

    /**
     * Group nodes are shown indented by two spaces with their children by four. Consecutive group
     * children are laid side by side as columns; any other child is stacked above the earlier
     * ones.
     */
    private fun describeNode(root: NodeTree.Node) : List<String> {
        val describable = root.value as? Describable ?: return emptyList()
        val isNamed = describable is NamedNode
        val lines = ArrayList<String>()
        lines += if (isNamed) "  " + describable.describe()
                 else describable.describe()
        var children = emptyList<String>()
        root.forEachChild { n ->
            val list = describeNode(n)
            children = if (children.isEmpty() || n.value !is NamedNode)
                list + children
            else
                children.joinColumns(list)
        }
        if (isNamed) children.forEach { lines += "    $it" }
        else lines.addAll(children)
        // Pads every line to the same width so the result can be joined as a column.
        return lines.alignLines()
    }

    /**
     * Runs after every lifecycle change of a holder, including after a destroyed holder's subtree
     * is recycled.
     */
    private fun dispatchUpdate(node: NodeTree.Node) {
        val obj = node.value
        if (obj is LifecycleNode<*>) {
            // Only a node whose state did not go down and is at least RESUMED is moved, together
            // with each ancestor, via moveToFront.
            if (obj.isActive && obj.isResumed) {
                // Walk up to the root, pulling each node along the way.
                var current: NodeTree.Node? = node
                while (current != null) {
                    current.moveToFront()
                    current = current.parent
                }
            }
            val host = obj.value
            when (host) {
                is Fragment -> notifyListeners(fragmentListeners, host, obj.event)
                is Activity -> notifyListeners(activityListeners, host, obj.event)
            }
        }
        // Removing before reposting debounces the dump: a burst of events yields one log 250 ms
        // after the last one.
        mainHandler.removeCallbacks(this)
        if (enabled) mainHandler.postDelayed(this, 250L)
    }

    private object ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        /**
         * The callback is set before ON_CREATE is dispatched so that the first event already
         * reaches dispatchUpdate and the listeners.
         */
        override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {
            val task = taskLookup(tree.rootNode, act.taskId)
            val holder = ActivityHolder.obtain(act)
            val node = task.addChild(holder)
            // On destroy the holder goes back to the pool and its subtree is removed; the Task
            // group is removed too once it has no children left.
            holder.callback = {
                if (it) {
                    ActivityHolder.recycle(holder)
                    val grand = node.parent
                    node.recycleSubtree()
                    if (grand?.value is NamedNode && grand.isLeaf)
                        grand.recycleSubtree()
                }
                dispatchUpdate(node)
            }
            holder.dispatchEvent(Event.ON_CREATE)
            if (act is FragmentActivity)
                // Passing true also reports fragments nested inside other fragments.
                act.supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentCallbacks, true)
        }
        override fun onActivityDestroyed(act: Activity) = handleEvent(act, Event.ON_DESTROY)
        override fun onActivityPaused(act: Activity)    = handleEvent(act, Event.ON_PAUSE)
        override fun onActivityResumed(act: Activity)   = handleEvent(act, Event.ON_RESUME)
        override fun onActivityStarted(act: Activity)   = handleEvent(act, Event.ON_START)
        override fun onActivityStopped(act: Activity)   = handleEvent(act, Event.ON_STOP)
    }

    private object FragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentCreated(fm: FragmentManager, fragment: Fragment, savedInstanceState: Bundle?) = dispatchFragmentEvent(fragment, Event.ON_CREATE)
        override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) = dispatchFragmentEvent(fragment, Event.ON_DESTROY)
        override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) = dispatchFragmentEvent(fragment, Event.ON_PAUSE)
        override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) = dispatchFragmentEvent(fragment, Event.ON_RESUME)
        override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) = dispatchFragmentEvent(fragment, Event.ON_START)
        override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) = dispatchFragmentEvent(fragment, Event.ON_STOP)

        private fun dispatchFragmentEvent(fragment: Fragment, event: Event) {
            findOrCreateFragmentHolder(fragment)?.dispatchEvent(event)
        }

        /**
         * A fragment gets a holder on whichever event is seen first. If its activity is not in the
         * tree, null is returned and the event is lost.
         */
        private fun findOrCreateFragmentHolder(fragment: Fragment): FragmentHolder? {
            val existing = findNode(fragment) as? FragmentHolder
            if (existing != null) return existing
            val node = findFragmentNode(fragment) ?: return null
            val holder = FragmentHolder.obtain(fragment)
            val sub = node.addChild(holder)
            holder.callback = {
                if (it) {
                    FragmentHolder.recycle(holder)
                    val grand = sub.parent
                    sub.recycleSubtree()
                    if (grand?.value is NamedNode && grand.isLeaf)
                        grand.recycleSubtree()
                }
                dispatchUpdate(sub)
            }
            return holder
        }

        private fun findFragmentNode(fragment: Fragment): NodeTree.Node? {
            // The Layer group sits under the owner's tree node and is keyed by fragment.id, so
            // fragments sharing a container share one group.
            val owner = fragment.host ?: fragment.activity ?: return null
            val act = findTreeNode(owner) ?: return null
            return layerLookup(act, fragment.id)
        }
    }

    /**
     * Pads with blanks as wide as the last line; callers only pass non-empty lists, since last()
     * throws on an empty one.
     */
    private fun List<String>.padLines(size: Int) =
        if (this.size < size) {
            val pad = " ".repeat(last().utf8Size())
            this + Array(size - this.size) { pad }
        } else this

    /**
     * Joins two blocks row by row with two spaces between them, padding the shorter block first,
     * e.g. 3 lines beside 1 line gives 3 rows.
     */
    private fun List<String>.joinColumns(other: List<String>) =
        if (isEmpty()){
            other
        } else if (other.isEmpty()) {
            this
        } else {
            val block = maxOf(size, other.size)
            padLines(block).zip(other.padLines(block)).map { "${it.first}  ${it.second}" }
        }

    private fun Iterable<String>.alignLines() : List<String> {
        val size = map { it.utf8Size() }.maxOrNull() ?: 0
        return map { it + " ".repeat(size - it.utf8Size()) }
    }

    /**
     * Width is counted in UTF-8 bytes, so a character such as "é" counts as 2.
     */
    private fun String.utf8Size() = toByteArray().size

    interface Describable {
        fun describe() : String
    }

    /**
     * value throws a NullPointerException once cleared or before bind; describe() falls back to an
     * empty name for classes without a simple name.
     */
    open class ValueHolder<T: Any> : Describable {
        private var current: T? = null
        val value: T get() = current!!
        override fun describe() = value::class.simpleName ?: ""
        open fun clear() { current = null }
        open fun bind(value: T) { current = value }
    }

    open class LifecycleNode<T: Any> : ValueHolder<T>() {
        private var active: Boolean = false
        private var state: State = INITIALIZED
        var callback: ((outOfLifecycle: Boolean) -> Unit)? = null

        var event: Event = ON_ANY
            private set

        override fun describe(): String =
            super.describe() + " [${event.name}]" + if (isResumed) " *" else ""

        open val isResumed get() = state.isAtLeast(RESUMED)
        val isDestroyed get() = state == DESTROYED
        val isActive get() = active

        /**
         * Repeating the last event does nothing. active records whether the new state is at least
         * the previous one, e.g. RESUMED then ON_PAUSE gives STARTED and inactive, while CREATED
         * then ON_START is active. The callback receives true only for ON_DESTROY.
         */
        fun dispatchEvent(event: Event) {
            if (this.event != event) {
                this.event = event
                val prev = state
                val state = when (event) {
                    Event.ON_CREATE, Event.ON_STOP -> State.CREATED
                    Event.ON_START, Event.ON_PAUSE -> State.STARTED
                    Event.ON_RESUME -> State.RESUMED
                    Event.ON_DESTROY -> State.DESTROYED
                    Event.ON_ANY -> throw IllegalArgumentException("Unexpected event value $event")
                }
                this.state = state
                active = state.isAtLeast(prev)
                callback?.invoke(isDestroyed)
            }
        }
    }

    /**
     * A grouping node, described as label and index, e.g. "Layer 0".
     */
    class NamedNode(
        val label: String,
        val groupIndex: Int

    ) : Describable {
        override fun describe(): String = "$label $groupIndex"
    }

    /**
     * Holders are only made through obtain, which takes an instance from the pool and binds it to
     * the activity.
     */
    class ActivityHolder private constructor() : LifecycleNode<Activity>() {

        companion object {
            private val pool = SynchronizedObjectPool<ActivityHolder>(10, ::ActivityHolder, ActivityHolder::clear)

            fun obtain(activity: Activity) =
                pool.acquire().also { it.bind(activity) }
            fun recycle(holder: ActivityHolder) {
                pool.release(holder)
            }
        }
    }

    class FragmentHolder private constructor() : LifecycleNode<Fragment>(), VisibilityCallback {

        /**
         * A visibility change reruns the callback with the current destroyed flag, so listeners
         * and ordering update without a lifecycle event.
         */
        override fun onToggle(visible: Boolean) {
            callback?.invoke(isDestroyed)
        }

        /**
         * The visibility listener is removed before super.clear, because value throws once the
         * fragment reference is cleared.
         */
        override fun clear() {
            (value as? BaseFragment)?.removeVisibilityListener(this)
            super.clear()
        }

        /**
         * A fragment counts as resumed only while it is added and has a view, in addition to its
         * tracked state.
         */
        override val isResumed: Boolean
            get() = value.run { view != null && isAdded && super.isResumed }

        override fun bind(fragment: Fragment) {
            super.bind(fragment)
            (fragment as? BaseFragment)?.addVisibilityListener(this)
        }

        companion object {
            private val pool = SynchronizedObjectPool<FragmentHolder>(10, ::FragmentHolder, FragmentHolder::clear)

            fun obtain(fragment: Fragment) =
                pool.acquire().also { it.bind(fragment) }
            fun recycle(holder: FragmentHolder) {
                pool.release(holder)
            }
        }
    }

    /**
     * Locks on the listener list itself, the same monitor notifyListeners uses; isCancelled is
     * true once the listener is no longer in the list.
     */
    private class ListenerHandle<T>(val listeners: ArrayList<T>, val listener: T) : Cancelable {
        override val isCancelled get() =
            synchronized(listeners) {
                !listeners.contains(listener)
            }
        override fun cancel() {
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }
    }
}
