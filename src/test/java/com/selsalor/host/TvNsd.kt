package com.selsalor.host

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress

/**
 * The network's part of NSD, which Robolectric lacks: a discovery of the TV's service type finds
 * the TV stand-in on [tvPort], and resolving it gives 127.0.0.1 and that port.
 */
@Implements(NsdManager::class)
class TvNsd : ShadowNsdManager() {

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, listener)
        if (serviceType != TV_SERVICE_TYPE) return
        discovery = listener
        tvPort?.let { Handler(Looper.getMainLooper()).post { tvJoins(it) } }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        serviceInfo.host = InetAddress.getByName("127.0.0.1")
        Handler(Looper.getMainLooper()).post { listener.onServiceResolved(serviceInfo) }
    }

    companion object {
        const val TV_SERVICE_TYPE = "_remlaun._tcp"
        var tvPort: Int? = null
        private var discovery: NsdManager.DiscoveryListener? = null

        /** The TV joins the network at [port]: a running discovery finds it. */
        fun tvJoins(port: Int) {
            tvPort = port
            discovery?.onServiceFound(tv())
        }

        /** The TV leaves the network: discovery reports its service lost. */
        fun loseTv() {
            discovery?.onServiceLost(tv())
        }

        private fun tv() = NsdServiceInfo().apply {
            serviceName = "TV stand-in"
            serviceType = "$TV_SERVICE_TYPE."
            port = tvPort ?: 0
        }

        fun reset() {
            tvPort = null
            discovery = null
        }
    }
}
