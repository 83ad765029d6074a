/*
 * Gives the view model provider a PgPayViewModel built from the stored factory and bundle,
 * whatever class is requested.
 */
package velnono

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.ObjectFactory

class ViewModelFactory(val objectFactory: ObjectFactory, val bundle: Bundle?): ViewModelProvider.Factory{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PgPayViewModel(objectFactory, bundle) as T
    }

}
