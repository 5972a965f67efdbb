/*
 * Factory that hands out a single AppListViewModel kept in a companion field, shared by every
 * factory instance and built with the first factory's repository.
 */
package app.eltalio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TvAppViewModelFactory(private val repository: TvAppRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes, so requesting ViewModel returns this instance.
        return if (modelClass.isAssignableFrom(AppListViewModel::class.java)) {
            if (instance == null) {
                instance = AppListViewModel(repository)
            }
            @Suppress("UNCHECKED_CAST")
            return instance as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private var instance: AppListViewModel? = null
    }
}
