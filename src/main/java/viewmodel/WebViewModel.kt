package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.script.BridgeBase

/**
 * Carries the activity's actions to the web page.
 */
class WebViewModel : ViewModel() {
    /**
     * LiveData keeps only the latest action, so an earlier unobserved one is replaced.
     */
    val action = MutableLiveData<BridgeBase>()
}
