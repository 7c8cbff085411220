/*
 * Builds a tree whose nodes are linked by parent, first and last child, and sibling pointers
 * beneath a root that callers never see. Nodes come from and go back to a shared pool that is
 * built with NodeFactory and NodeUnlinker. addChild puts a pooled node at the front of its
 * parent's children, and recycleSubtree releases a whole subtree. Both walks call their callback
 * once per node and stop as soon as it returns false.
 */
package app.node

import app.context.SynchronizedObjectPool
import java.util.ArrayList
import java.util.LinkedList

class NodeTree {

    val rootNode = Node()

    fun visitBreadthFirst(func: (Node) -> Boolean) {
        // The root always passes without reaching func, so callers never receive it and the walk
        // always goes on past it.
        rootNode.visitBreadthFirst { it == rootNode || func(it) }
    }

    fun visitDepthFirst(func: (Node) -> Boolean) {
        rootNode.visitDepthFirst { it == rootNode || func(it) }
    }

    fun collectAtDepth(depth: Int): List<Node> {
        return ArrayList<Node>().also {
            // Breadth-first order reaches every shallower node first, and DepthCollector ends the
            // walk at the first deeper node. So every node at that depth is collected. Depth
            // counts the root as 1, so collectAtDepth(2) returns the root's direct children.
            visitBreadthFirst(DepthCollector(depth, it))
        }
    }

    object NodeFactory : () -> Node {
        override fun invoke(): Node {
            return Node()
        }
    }

    object NodeUnlinker : (Node) -> Unit {
        private fun resetNode(node: Node) {
            // The node is first cut out of its sibling chain and out of its parent's first and
            // last pointers. Then every link is cleared and value is reset to Unit.
            if (node.previousSibling != null) node.previousSibling!!.nextSibling = node.nextSibling
            if (node.nextSibling != null) node.nextSibling!!.previousSibling = node.previousSibling
            if (node.parent != null && node.parent!!.firstChild == node) node.parent!!.firstChild =
                node.nextSibling
            if (node.parent != null && node.parent!!.lastChild == node) node.parent!!.lastChild =
                node.previousSibling
            node.parent = null
            node.firstChild = null
            node.lastChild = null
            node.previousSibling = null
            node.nextSibling = null
            node.value = Unit
        }

        override fun invoke(node: Node) {
            resetNode(node)
        }
    }

    object NodeRecycler : (Node) -> Boolean {
        fun recycle(node: Node): Boolean {
            // This always returns true, so a walk using it visits every node.
            Node.release(node)
            return true
        }

        override fun invoke(node: Node): Boolean {
            return recycle(node)
        }
    }

    class DepthCollector(private val depth: Int, private val list: ArrayList<Node>) :
        (Node) -> Boolean {
        fun collectIfAtDepth(node: Node): Boolean {
            when {
                // Shallower nodes return true so the walk keeps going until it reaches the wanted
                // level.
                node.depth == depth -> list.add(node)
                node.depth > depth -> return false
            }
            return true
        }

        override fun invoke(node: Node): Boolean {
            return collectIfAtDepth(node)
        }
    }

    class Node {
        var parent: Node? = null
        var firstChild: Node? = null
        var lastChild: Node? = null
        var previousSibling: Node? = null
        var nextSibling: Node? = null
        var value: Any? = Unit

        val isLeaf: Boolean
            get() = firstChild == null

        val depth: Int
            get() {
                var d = 0
                var n = this
                // The count includes the node itself, so a node without a parent has depth 1 and
                // each parent above it adds one.
                while (true) {
                    d++
                    n = n.parent ?: return d
                }
            }

        fun addChild(value: Any?): Node {
            // Each new child becomes firstChild, so children sit in reverse order of adding.
            // lastChild is set only when the first child is added.
            return acquire(value) { child ->
                child.parent = this
                child.nextSibling = firstChild
                if (firstChild != null) firstChild!!.previousSibling = child
                firstChild = child
                if (lastChild == null) lastChild = child
            }
        }

        fun acquire(value: Any?, init: (Node) -> Unit): Node {
            return obtain().apply {
                this.value = value
                init(this)
            }
        }

        fun visitBreadthFirst(func: (Node) -> Boolean) {
            val queue = LinkedList<Node>()
            queue.addLast(this)

            // Each node's children are queued at the tail before func runs, which gives level
            // order. Because they are already queued, func may unlink that node without cutting
            // off its subtree.
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                var child = node.firstChild

                while (child != null) {
                    queue.addLast(child)
                    child = child.nextSibling
                }

                if (!func(node)) break
            }
        }

        fun visitDepthFirst(func: (Node) -> Boolean) {
            val queue = LinkedList<Node>()
            queue.addLast(this)

            while (queue.isNotEmpty()) {
                val node = queue.removeLast()
                var child = node.lastChild

                // Children are pushed last to first so that removeLast pops firstChild next,
                // giving a pre-order visit from first to last child.
                while (child != null) {
                    queue.addLast(child)
                    child = child.previousSibling
                }

                if (!func(node)) break
            }
        }

        fun recycleSubtree() = visitDepthFirst(NodeRecycler)

        /** Runs action on each direct child, first to last. */
        fun forEachChild(action: (Node) -> Unit) {
            var child = firstChild
            while (child != null) {
                // next is read before action runs, so action may unlink or recycle the child.
                val next = child.nextSibling
                action(child)
                child = next
            }
        }

        fun moveToFront() {
            // Nothing changes when the node has no parent or is already first.
            val p = parent
            val oldFirst: NodeTree.Node?

            if (p != null && p.firstChild != this) {
                // 1. previous sibling's next is this node's next
                previousSibling?.nextSibling = nextSibling

                // 2. next sibling's previous is this node's previous
                nextSibling?.previousSibling = previousSibling

                // 3. oldFirst's previousSibling == this
                // 4. remember the old first child
                oldFirst = p.firstChild
                // This node is a child that is not first, so the old first child is the head of
                // the list that this node now joins.
                oldFirst?.previousSibling = this

                // 5. parent's firstChild == this
                p.firstChild = this

                // 6. if parent's lastChild is this
                if (p.lastChild == this) {
                    // 设置上一个节点为最后一个节点
                    p.lastChild = previousSibling
                }

                // 7. previousSibling == null
                previousSibling = null

                // 8&9. nextSibling == oldFirst
                nextSibling = oldFirst
            }
        }

        companion object {
            /**
             * This pool is shared by every Node, and all obtain and release calls go through it.
             */
            private val pool = SynchronizedObjectPool(20, NodeFactory, NodeUnlinker)

            fun obtain(): Node {
                return pool.acquire()
            }

            fun release(instance: Node) {
                pool.release(instance)
            }
        }
    }

}
