/*
 * Queues each value set on this LiveData and passes the queue to one wrapped observer, through a
 * single internal observer registered with the parent class. While nothing is active, values wait;
 * once the observer becomes active they are flushed in order and cleared, so each is delivered
 * once.
 */
package app.ui.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * When forceUpdate is false, each new value replaces the queue, so only the latest is delivered.
 */
class SingleLiveEvent<T>(private val forceUpdate: Boolean = true) : MutableLiveData<T>() {

    private val internalObserver: Observer<in T> = Observer { dispatchPending(it) }
    private val pendingValues: MutableList<T> = mutableListOf()
    private var observer: Observer<in T>? = null

    /**
     * Ignores its argument and replays the whole queue, so values A then B set while inactive
     * reach the observer as A, then B.
     */
    private fun dispatchPending(value: T) {
        if (pendingValues.isNotEmpty()) {
            for (pendingValue in pendingValues) {
                observer?.onChanged(pendingValue)
            }
            pendingValues.clear()
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        check(!hasActiveObservers()) {
            "Multiple observers registered but only one will be notified of changes."
        }

        this.observer = observer

        super.observe(owner, internalObserver)
    }

    override fun observeForever(observer: Observer<in T>) {
        check(!hasActiveObservers()) {
            "Multiple observers registered but only one will be notified of changes."
        }

        this.observer = observer

        super.observeForever(internalObserver)
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer == this.observer || observer == internalObserver) {
            super.removeObserver(internalObserver)
            this.observer = null
        }
    }

    override fun setValue(value: T) {
        if (!forceUpdate) {
            pendingValues.clear()
        }
        pendingValues += value
        super.setValue(value)
    }

}
