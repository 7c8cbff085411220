/*
 * Walks lifecycle nodes looking for a resumed lifecycle whose host is an Activity. It stores that
 * activity in the shared reference and returns false; it returns true for every other node.
 */
package app.lifecycle

import android.app.Activity
import app.node.NodeTree.Node
import kotlin.jvm.internal.Ref

internal class ActivityCaptor(val data: Ref.ObjectRef<Activity>) : (Node) -> Boolean {
    override fun invoke(node: Node): Boolean {
        val lifecycle = node.value
        if (lifecycle is LifecycleHub.LifecycleNode<*> && lifecycle.isResumed) {
            val host = lifecycle.value
            if (host is Activity) {
                data.element = host
                return false
            }
        }
        return true
    }
}
