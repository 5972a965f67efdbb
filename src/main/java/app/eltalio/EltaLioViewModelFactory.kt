/*
 * Factory that hands out a single EltaLioViewModel kept in a companion field, so every factory
 * instance returns the same object after the first creation.
 */
package app.eltalio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EltaLioViewModelFactory(private val repository: LaunchedLinkRepository) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes, so a request for ViewModel itself gets this
        // instance too.
        return if (modelClass.isAssignableFrom(EltaLioViewModel::class.java)) {
            // The repository of the first factory to create the instance wins; later factories
            // with another repository still get the cached ViewModel.
            if (instance == null) {
                instance = EltaLioViewModel(repository)
            }
            @Suppress("UNCHECKED_CAST")
            return instance as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private var instance: EltaLioViewModel? = null
    }
}
