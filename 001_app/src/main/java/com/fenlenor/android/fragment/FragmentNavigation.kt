/*
 * Manages a stack of fragments shown in one container, with the top fragment at the head of a
 * linked list. Opening a fragment picks or creates an instance by launch mode, merges its
 * arguments, adds it when new and moves it to the head. A single synchronous transaction then
 * shows and resumes the top fragment, while the others are hidden and capped at CREATED. Back
 * removes the top fragment unless its child navigations consume the event, and a destroy observer
 * then reveals the next fragment and drops the destroyed one from the stack.
 */
package com.fenlenor.android.fragment

import android.os.Bundle
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.deeplink.Navigator
import app.result.view.NullProvider
import java.util.LinkedList

class FragmentNavigation(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
) {
    /**
     * standard always creates a new instance, singleTop reuses only the top fragment when its tag
     * matches, and singleInstance reuses any stacked fragment with the tag.
     */
    enum class LaunchMode {
        standard,
        singleTop,
        singleInstance,
    }

    private val fragmentStack = LinkedList<Fragment>()

    private var popEnabled: Boolean = true

    private fun observeFragmentDestroy(fragment: Fragment) {
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // For example, with stack [B, A], destroying B shows and resumes A and leaves [A].
                if (popEnabled && fragmentStack.first == fragment && fragmentStack.size > 1) {
                    // 不需要 run 化为 Ui 线程操作，回调已经在 Ui 线程了
                    val nextFragment = fragmentStack[1]
                    val transaction = fragmentManager.beginTransaction()
                        .show(nextFragment)
                        .setMaxLifecycle(nextFragment, Lifecycle.State.RESUMED)
                    transaction.commit()
                }
                fragmentStack.remove(fragment)
            }
        })
    }

    private fun resolveFragment(
        fragmentFactory: () -> Fragment,
        argumentsProvider: () -> Bundle?,
        tag: String,
        launchMode: LaunchMode
    ): Fragment {
        return when (launchMode) {
            LaunchMode.standard -> fragmentFactory()
            LaunchMode.singleTop -> fragmentStack.firstOrNull()?.takeIf { it.tag == tag } ?: fragmentFactory()
            LaunchMode.singleInstance -> fragmentStack.find { it.tag == tag } ?: fragmentFactory()
        }.apply {
            applyArguments(this, argumentsProvider)
        }
    }

    private fun applyArguments(instance: Fragment, argumentsProvider: () -> Bundle?) {
        // 合并到 fragment 已有的 arguments 中
        var arguments = argumentsProvider() ?: return
        instance.arguments?.let {
            it.putAll(arguments)
            arguments = it
        }
        instance.arguments = arguments
    }


    @MainThread
    private fun openFragment(
        fragmentClz: Class<out Fragment>,
        fragmentFactory: () -> Fragment,
        argumentsProvider: () -> Bundle?,
        tag: String,
        launchMode: LaunchMode
    ) {
        val fragment = resolveFragment(
            fragmentFactory,
            argumentsProvider,
            tag,
            launchMode
        )
        val transaction = fragmentManager.beginTransaction()
        // A reused instance is only moved to the head; a new one is added under the tag, given
        // this navigation, and watched for destroy.
        if (fragmentStack.contains(fragment)) {
            fragmentStack.remove(fragment)
        } else {
            transaction.add(containerId, fragment, tag)
            if (fragment is BaseFragment) {
                fragment.navigation = this
            }
            observeFragmentDestroy(fragment)
        }
        fragmentStack.addFirst(fragment)

        transaction
            .show(fragment)
        // Fragments below the top are hidden and capped at CREATED, which pauses and stops them.
        fragmentStack.forEach {
            if (it == fragment) {
                transaction.show(it).setMaxLifecycle(it, Lifecycle.State.RESUMED)
            } else {
                transaction.hide(it).setMaxLifecycle(it, Lifecycle.State.CREATED)
            }
        }
        // commitNow applies the transaction before returning, so this must run on the main thread.
        transaction.commitNow()
    }

    @MainThread
    fun handleBack(): Boolean {
        var consumeEvent = false
        // first throws NoSuchElementException if the stack is empty.
        val topFragment = fragmentStack.first as? BaseFragment
        if (topFragment != null) {
            consumeEvent = topFragment.handleBackPressedInChildren()
        }
        if (!consumeEvent && popEnabled && fragmentStack.size > 1) {
            consumeEvent = true
            // The removal is committed asynchronously; the stack itself is updated later by the
            // destroy observer.
            fragmentManager.beginTransaction()
                .remove(fragmentStack.first)
                .commit()
        }
        return consumeEvent
    }

    /**
     * By default the tag is the route without its query, so "home?id=3" gives "home"; the method
     * returns false when the resolved target is not a Fragment.
     */
    fun openRoute(
        route: String,
        tag: String = route.substringBefore('?'),
        launchMode: LaunchMode = LaunchMode.singleInstance
    ): Boolean {
        Navigator.resolve(route).let { request ->
            if (Fragment::class.java.isAssignableFrom(request.targetClass)) {
                openFragment(Fragment::class.java, { request.withFragment<Fragment>().get() }, NullProvider, tag, launchMode)
                return true
            } else {
                return false
            }
        }
    }
}
