/*
 * Makes LiveData's protected postValue public. If several posts arrive before the main thread
 * runs, only the last is delivered.
 */
package yo.host.ui.landscape.livedata

import androidx.lifecycle.LiveData

/** A LiveData that its owner updates from any thread. */
class ObservableValue<T> : LiveData<T>() {
    public override fun postValue(value: T) {
        super.postValue(value)
    }
}
