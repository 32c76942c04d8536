// Stand-in for the device's VPN interface: under Robolectric VpnService.Builder.establish() has no
// system service behind it and returns null; here it hands back a descriptor on a scratch file, as
// a device that granted the VPN would hand back its tun interface.
package com.belrilix.standin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
