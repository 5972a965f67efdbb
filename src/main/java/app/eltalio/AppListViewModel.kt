/*
 * Exposes the repository's app flow as LiveData, collected while observers are active.
 */
package app.eltalio

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

class AppListViewModel(private val repository: TvAppRepository) : ViewModel() {
    val apps: LiveData<List<AppInfo>> = repository.apps.asLiveData()
}
