/*
 * Observer for a nullable pairing code that may open the PIN screen on the activity.
 */
package app.eltalio

import android.util.Log
import androidx.lifecycle.Observer
import com.selsalor.MainActivity

class PairingCodeObserver(
    private val activity: MainActivity, private val promptForPin: Boolean
) : Observer<String?> {
    override fun onChanged(pairingCode: String?) {
        // A null code never opens anything.
        if (pairingCode != null) {
            // check if connected to local service
            if (activity.service?.isConnected != true || !promptForPin) {
                Log.i(
                    activity.TAG,
                    "checkConnectedToServer: pairing code in service is null(via live data). opening pin activity"
                )
                activity.openPinScreen()
            }
        }
    }
}
