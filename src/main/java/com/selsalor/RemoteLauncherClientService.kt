/*
 * Runs as a foreground service that finds a "_remlaun._tcp" service on the local network through
 * NSD, resolves its host and port, and builds a SocketClient for that address. Discovery starts in
 * onStartCommand only while unconnected; mDiscoveryListener passes each match to mResolveListener,
 * which creates clientThread, and sendMessage depends on that. EventBus subscribers, registered in
 * onCreate and removed in onDestroy, turn pairing, connection, app-list and icon events into
 * LiveData updates, repository inserts and JPEG files. Losing the service resets the connection
 * and pairing state. Bound components reach this instance through LocalBinder.
 */
package com.selsalor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.eltalio.AppIconEvent
import app.eltalio.AppInfo
import app.eltalio.AppListEvent
import app.eltalio.ConnectionStateEvent
import app.eltalio.LoggedEvent
import app.eltalio.MessageSender
import app.eltalio.PairingCodeEvent
import app.eltalio.ReconnectEvent
import app.eltalio.SocketClient
import app.eltalio.SocketConnectedEvent
import app.eltalio.requestAppList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress

class RemoteLauncherClientService : Service() {
    //region values
    private lateinit var clientThread: SocketClient
    /**
     * Set true by SocketConnectedEvent and false by onServiceLost; onStartCommand reads it to skip
     * discovery while connected.
     */
    var isConnected = false

    private val tag = RemoteLauncherClientService::class.java.simpleName

    private lateinit var host: InetAddress

    /**
     * Holds the resolved port; it stays 0 until onServiceResolved runs.
     */
    private var port = 0
    //endregion

    fun getNsdManager(): NsdManager {
        // The system service is fetched on first use, so the first caller, on whatever thread,
        // triggers getSystemService.
        return nsdManagerLazy
    }
    /**
     * Last pairing code received; cleared on a successful connection and when the service is lost,
     * and mirrored in otpLiveData.
     */
    var otp: String? = null

    fun sendMessage(s: String) {
        // Each message gets its own thread. clientThread is lateinit and is first set in
        // onServiceResolved, so calling this before any resolution throws.
        Thread(MessageSender(clientThread, s)).start()
    }

    //region variables
    private val binder: IBinder = LocalBinder()
    /**
     * Main-thread subscribers set these with value, while the NSD callback in onServiceLost must
     * use postValue.
     */
    val otpLiveData = MutableLiveData<String?>()
    val connectedLiveData = MutableLiveData<Boolean>()
    private val nsdManagerLazy by lazy {
        getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * Every bind gets the same LocalBinder.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.i(tag, "onBind: ")
        return binder
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionSuccessfulEvent(event: SocketConnectedEvent) {
        // A successful connection clears the pairing code in both field and LiveData, marks the
        // service connected, then asks for the app list through requestAppList.
        otp = null
        otpLiveData.value = null
        isConnected = true
        connectedLiveData.value = true
        requestAppList(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Registration lasts for the service's lifetime; onDestroy unregisters before
        // super.onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        getNsdManager().stopServiceDiscovery(mDiscoveryListener)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOtpReceived(event: PairingCodeEvent) {
        // The code is stored, then a GlobalScope coroutine waits 1000 ms without blocking the main
        // thread before requesting the app list.
        otpLiveData.value = event.pairingCode
        otp = event.pairingCode
        GlobalScope.launch {
            delay(1000)
            sendMessage("send_app_list")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshAppListEvent(event: LoggedEvent) {
        // A LoggedEvent sends the same app-list request without a delay.
        sendMessage("send_app_list")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The STOP action comes from the notification's close button; killProcess ends the whole
        // app process, not only this service.
        if ("STOP" == intent?.action) {
            Process.killProcess(Process.myPid())
        }
        Log.i(tag, "onStartCommand: starting client service. isConnected:$isConnected")
        // The channel is created on every start; creating a channel with an existing id does not
        // add a second one.
        val channelId = getString(R.string.notification_channel_id_foreground)
        val channelName = getString(R.string.notification_channel_name_foreground)
        val channel =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        channel.lightColor = Color.BLUE
        // VISIBILITY_PRIVATE keeps the notification's content hidden on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // The intent targets this same service class, so the close action re-enters onStartCommand
        // with action "STOP".
        val stopIntent = Intent(this, javaClass)
        stopIntent.action = "STOP"
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for request code 0 and creates a
        // fresh one.
        val stopPendingIntent =
            PendingIntent.getService(
                applicationContext,
                0,
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        //Create an intent for the notification
        val launchIntent = Intent(applicationContext, MainActivity::class.java)

        //Create the PendingIntent on which to send the launch intent
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, launchIntent, 0)

        // Tapping the notification opens MainActivity; its single action stops the app through
        // stopPendingIntent.
        val notification = Notification.Builder(
            applicationContext,
            channelId
        ).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Remote Launcher for Android TV").setNumber(0)
            .addAction(R.drawable.ic_baseline_close_24, "Close Remote Launcher", stopPendingIntent)
            .setContentIntent(pendingIntent).build()
        // notify and startForeground use the same id 1337, so they show one notification.
        manager.notify(1337, notification)

        Log.i("notification", "createNotificationForForegroundService: ")
        // Start foreground service.
        startForeground(1337, notification)
        // initialize service discovery
        if (!isConnected) {
            // discoverServices throws if the listener is already in use, for example on a second
            // start while still unconnected; the exception is ignored.
            try {
                getNsdManager().discoverServices(
                    "_remlaun._tcp",
                    NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener
                )
            } catch (ignored: Exception) {
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the safe call
        // on intent?.action handles.
        return START_STICKY
    }
    //endregion
    //region discovery
    // service discovery listener to discover remote launcher tv service on the lan
    private val mDiscoveryListener: NsdManager.DiscoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            Log.d(tag, "Service discovery started")
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(tag, "Service discovery success $service")
            val serviceType = service.serviceType
            // contains rather than equality also accepts a reported type that carries extra
            // characters around "_remlaun._tcp".
            if (serviceType.contains("_remlaun._tcp")) {
                // service found, resolve it to get the IP address
                try {
                    // The resolved address arrives later in mResolveListener.onServiceResolved.
                    getNsdManager().resolveService(service, mResolveListener)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e(tag, "service lost: $service")
            // Losing the service clears connection and pairing state, then posts
            // ConnectionStateEvent and ReconnectEvent for subscribers. NsdManager calls this on its
            // own thread, so the LiveData values are posted to the main thread.
            isConnected = false
            connectedLiveData.postValue(false)
            otp = null
            otpLiveData.postValue(null)
            EventBus.getDefault().post(ConnectionStateEvent())
            EventBus.getDefault().post(ReconnectEvent())
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(tag, "Discovery stopped: $serviceType")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(tag, "Discovery failed: Error code:$errorCode")
            // NsdManager has already dropped the listener of a discovery that failed to start, so
            // stopping it throws.
            try {
                getNsdManager().stopServiceDiscovery(this)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(tag, "Discovery failed: Error code:$errorCode")
            getNsdManager().stopServiceDiscovery(this)
        }
    }

    private val mResolveListener: NsdManager.ResolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.e(tag, "Resolve failed: $errorCode")
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.i(tag, "Resolve Succeeded. $serviceInfo")
            // Each resolution overwrites host and port and replaces clientThread with a new
            // SocketClient.
            port = serviceInfo.port
            host = serviceInfo.host

            // hostAddress gives the IP address as text, which SocketClient takes with the port.
            clientThread = SocketClient(applicationContext, host.hostAddress, port)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTvAppsReceivedEvent(event: AppListEvent) {
        // The mapping, database insert and file writes run in a GlobalScope coroutine, off the
        // main thread that delivered the event.
        GlobalScope.launch {
            Log.i(tag, "onTvAppsReceivedEvent: $application event $event")
            // Only packageName and name go to the database; icon bytes are written as separate
            // files below.
            val tvApps = event.apps.map {
                AppInfo(
                    packageName = it.packageName,
                    name = it.name)
            }
            val application = application as TvAppsApplication
            application.appRepository.insertAll(tvApps.toTypedArray())
            //save icon
            for (app in event.apps){
                // Icons are saved one after another, each overwriting any earlier file for the
                // same package.
                saveIcon(app.packageName, app.icon)
            }


        }
    }

    /**
     * Decodes the bytes and writes them as JPEG at quality 100 to
     * filesDir/RemoteLauncher/Images/<packageName>.jpeg, replacing an existing file.
     */
    private fun saveIcon(packageName: String, imageByteArray: ByteArray) {
        val length: Int = imageByteArray.size
        val context = applicationContext
        try {
            // Bytes that are no image decode to null, and no file is written for them.
            val bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, length) ?: return
            // mkdirs creates both RemoteLauncher and Images when missing.
            val imageDirectory = File(context.filesDir, "RemoteLauncher" + File.separator + "Images")
            if (!imageDirectory.exists()) {
                imageDirectory.mkdirs()
            }
            val imageFile = File(imageDirectory, "$packageName.jpeg")
            // The file must sit directly in the image directory; a package name "../x" resolves to
            // RemoteLauncher/x.jpeg, whose parent differs, so nothing is written.
            if (imageFile.canonicalFile.parentFile != imageDirectory.canonicalFile) {
                Log.e(tag, "Skipping icon with invalid package name: $packageName")
                return
            }
            // use closes the stream, also when compress throws.
            FileOutputStream(imageFile).use {
                // Compress Bitmap
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException, raised when the file cannot be opened, is logged the same way
            // as other IOExceptions.
            Log.e("Nearby", "Saving received message failed with", e)
        } catch (e: IOException) {
            Log.e("Nearby", "Saving received message failed with", e)
        }
    }
    //endregion
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTvAppIconReceivedEvent(event : AppIconEvent){
        GlobalScope.launch {
            // A single icon event uses the same saveIcon path as the icons in an app list.
            saveIcon(event.appIcon.packageName, event.appIcon.icon)
        }
    }
    //region service

    inner class LocalBinder : Binder() {
        /**
         * Returns the outer service so components bound in the same process can call its methods
         * and observe its LiveData.
         */
        fun getService(): RemoteLauncherClientService = this@RemoteLauncherClientService
    } //endregion
}
