/*
 * Keeps a TCP connection to one host and port, turning incoming text lines into EventBus events
 * and saved preferences. The init thread opens the socket and an autoflushing writer, posts
 * SocketConnectedEvent and only then starts MessageReader. The reader sends this device's model,
 * then reads lines, dispatching on the otp:, app_icon: and app_list: prefixes. It stops once a
 * read yields null and then closes the writer and socket.
 */
package app.eltalio

import android.content.Context
import android.os.Build
import android.util.Log
import com.selsalor.App
import com.selsalor.AppIcon
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.Socket
import java.net.UnknownHostException
import java.util.Timer

class SocketClient(private val context: Context, private val hostIp: String, private val port: Int) {
    /**
     * Set by the init thread; the reader swaps in a new socket to the same address when it finds
     * this one closed.
     */
    var socket: Socket? = null
    /**
     * Autoflushing, so each println goes out at once; it stays null if connecting failed, which
     * makes MessageSender do nothing.
     */
    var writer: PrintStream? = null
    // Made on first use, so a client that never uses it starts no timer thread.
    private val timer by lazy { Timer() }
    private val logTag = "ClientSocket"

    inner class MessageReader : Thread() {
        override fun run() {
            super.run()
            val message = "device_name:${Build.MODEL}"
            Thread(MessageSender(this@SocketClient, message))
                .start()

            // One reader for the socket: it buffers what follows a line, so it serves every line.
            var bufferedReader: BufferedReader? = null
            while (true) {
                if (socket != null && socket!!.isClosed) {
                    try {
                        socket = Socket(hostIp, port)
                        // The old reader wraps the closed stream, so it is dropped and rebuilt
                        // from the new socket below.
                        bufferedReader = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                var data: String? = null
                // isConnected stays true once connected, even after the peer closes; end of stream
                // shows up instead as readLine returning null.
                if (socket != null && socket!!.isConnected) {
                    try {
                        bufferedReader = bufferedReader ?: BufferedReader(InputStreamReader(socket!!.getInputStream()))
                        data = bufferedReader.readLine()
                    } catch (e: Exception) {
                        Log.i(logTag, "receiveData: $e")
                        e.printStackTrace()
                    }
                }

                Log.i(logTag, "run: read $data")
                // Lines of one character or less are skipped without ending the loop; only null
                // ends it.
                if (data != null && data.length > 1) {
                    Log.i(
                        logTag,
                        "run: reading ${data.first()} ${data.last()} -> ${data.length} $data"
                    )

                    if (data.startsWith("otp:")) {
                        // The match is greedy up to the last bar: otp:1234|device_name:Box gives
                        // 1234, and a line with no bar gives null.
                        val otp = "otp:(.*)\\|".toRegex().find(data)?.groupValues?.get(1)
                        Log.i("ClientMessageHandler", "savePairingCode: $otp")
                        if(otp != null) {
                            EventBus.getDefault().post(PairingCodeEvent(otp))
                            context.getSharedPreferences("app", Context.MODE_PRIVATE)
                                .edit().putString("OTP", otp).apply()
                        }

                        // Runs even when no code was found; a missing device_name: field gives
                        // null, which is passed to putString as is.
                        val deviceName =
                            "device_name:(.*)\\|?".toRegex().find(data)?.groupValues?.get(1)
                        Log.i("ClientMessageHandler", "saveDeviceName: $deviceName")
                        context.getSharedPreferences("app", Context.MODE_PRIVATE)
                            .edit()
                            .putString("CONNECTED_DEVICE_MODEL", deviceName)
                            .apply()
                    } else if (data.startsWith("app_icon:")) {
                        try {
                            // Everything after the first colon is JSON for one AppIcon; bad JSON
                            // is logged and the line is skipped.
                            val icon = data.substring(data.indexOf(":") + 1)
                            val iconObject = Gson().fromJson(icon, AppIcon::class.java)
                            EventBus.getDefault().post(AppIconEvent(iconObject))
                        } catch (e: Exception) {
                            Log.i("saveIcon", e.toString())
                        }
                    } else if (data.startsWith("app_list:")) {
                        try {
                            val applist = data.substring(data.indexOf(":") + 1)
                            val appArray = Gson().fromJson(applist, Array<App>::class.java)
                            // Sticky, so a subscriber that registers later still gets the latest
                            // app list.
                            EventBus.getDefault().postSticky(AppListEvent(appArray))
                        } catch (e: Exception) {
                            Log.i("saveAppList", e.toString())
                        }
                    }
                }

                // Null means end of stream, a failed read, or no connected socket, and the thread
                // exits after closing the connection.
                if (data == null) {
                    Log.i(logTag, "run: SOCKET CLOSED")
                    break
                }
            }
            // The connection is over, so its writer and socket are closed.
            writer?.close()
            socket?.close()
        }
    }

    /**
     * Connecting runs off the calling thread because Socket's constructor blocks on the network;
     * SocketConnectedEvent is posted even after a failed attempt.
     */
    init {
        Thread {
            try {
                socket = Socket(hostIp, port)
                writer = PrintStream(socket!!.getOutputStream(), true)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            EventBus.getDefault().post(SocketConnectedEvent())
            // If connecting failed, socket is null, so the reader's first pass reads nothing, gets
            // null and exits.
            MessageReader().start()
        }.start()
    }

}
