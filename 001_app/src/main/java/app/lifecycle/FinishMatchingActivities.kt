/*
 * Node visitor that finishes each Activity-backed lifecycle node that passes the predicate and
 * recycles that node's subtree. It returns true for every node.
 */
package app.lifecycle

import android.app.Activity
import app.node.NodeTree.Node

internal class FinishMatchingActivities(val predicate: (Activity) -> Boolean) : (Node) -> Boolean {
    override fun invoke(node: Node): Boolean {
        val lifecycle = node.value
        if (lifecycle is LifecycleHub.LifecycleNode<*>) {
            val host = lifecycle.value
            if (host is Activity && predicate(host)) {
                host.finish()
                node.recycleSubtree()
            }
        }
        return true
    }
}
