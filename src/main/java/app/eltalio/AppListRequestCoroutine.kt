/*
 * Checks on a GlobalScope coroutine whether the app repository is empty and, only in that case,
 * sends the message send_app_list through the given service.
 */
package app.eltalio

import com.selsalor.RemoteLauncherClientService
import com.selsalor.TvAppsApplication
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@DelicateCoroutinesApi
fun requestAppList(service: RemoteLauncherClientService) {
    GlobalScope.launch {
        // Casts the service's application to TvAppsApplication; any other application type throws
        // ClassCastException inside the coroutine.
        val application = service.application as TvAppsApplication
        val appRepo = application.appRepository
        val isDbEmpty = appRepo.isEmpty()
        if (isDbEmpty) {
            service.sendMessage("send_app_list")
        }
    }
}
