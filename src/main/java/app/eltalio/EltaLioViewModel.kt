/*
 * ViewModel that exposes stored launched links as LiveData converted from the repository's Flow,
 * and inserts new links through the repository.
 */
package app.eltalio

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EltaLioViewModel(private val repository: LaunchedLinkRepository) : ViewModel() {
    val links: LiveData<List<LaunchedLink>> = repository.links.asLiveData()

    /**
     * Runs in GlobalScope rather than viewModelScope, so the insert is not cancelled when the
     * ViewModel is cleared; the caller gets the Job back.
     */
    fun insertLink(link: LaunchedLink) = GlobalScope.launch {
        Log.i("insert launched link", "insert: " + link.url)
        repository.insert(link)
    }
}
