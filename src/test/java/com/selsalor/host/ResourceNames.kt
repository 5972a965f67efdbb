package com.selsalor.host

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The OS's reading of a resource name, which Robolectric's port lacks: a name may begin with '@',
 * as in "@drawable/ic_baseline_tv_24".
 */
@Implements(Resources::class)
class ResourceNames : ShadowResources() {
    @RealObject
    private lateinit var resources: Resources

    @Implementation
    fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        reflector(Original::class.java, resources).getIdentifier(name.removePrefix("@"), defType, defPackage)

    @ForType(Resources::class)
    interface Original {
        @org.robolectric.util.reflector.Direct
        fun getIdentifier(name: String, defType: String?, defPackage: String?): Int
    }
}
