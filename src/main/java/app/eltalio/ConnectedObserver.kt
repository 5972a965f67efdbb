/*
 * Observer for a LiveData connection flag that opens the remote launcher on the activity.
 */
package app.eltalio

import android.util.Log
import androidx.lifecycle.Observer
import com.selsalor.MainActivity

class ConnectedObserver(
    private val activity: MainActivity,
    private val openLauncher: Boolean
) : Observer<Boolean> {
    override fun onChanged(connected: Boolean) {
        // Acts only when the flag is true and openLauncher was set at construction; false values,
        // or openLauncher false, do nothing.
        if (connected && openLauncher) {
            Log.i(
                activity.TAG,
                "checkConnectedToServer: already connected(via live data). opening remote launcher"
            )
            activity.openRemoteLauncher()
        }
    }
}
