/*
 * Reads the payment request from the bundle and runs the pay call in a main-thread scope tied to
 * its own job; onCleared cancels that job so an in-flight call stops once the view model is gone.
 */
package velnono

import android.os.Bundle
import core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import paypage.PayPageContext
import welnotor.PaymentRequest

class PgPayViewModel(objectFactory: ObjectFactory, bundle: Bundle?) :
    B2bPgBaseViewModel(objectFactory, bundle) {

    companion object {
        var counter = 0
    }

    // request
    val request = bundle?.getParcelable<PaymentRequest>("request")!!

    // co routine
    val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * pgApiCallCoroutine fills this before handlePaymentMode reads it.
     */
    val payPageContext = PayPageContext()

    /**
     * Calls the pay API in [scope]; its answer reaches [resultLiveData].
     */
    fun startPGAPICall() {
        scope.launch { pgApiCallCoroutine(this@PgPayViewModel) }
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
