package app.ui.livedata

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * MutableLiveData 安全设置值，兼容 UI 线程和非 UI 线程
 * @param value MutableLiveData 的值
 */
fun <T> MutableLiveData<T>.setValueSafely(value: T) {
    // setValue works only on the main thread; other threads post, and the value arrives later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        this.value = value
    } else {
        postValue(value)
    }
}
