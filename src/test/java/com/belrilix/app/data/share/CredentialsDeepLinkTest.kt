/*
 * Checks that CredentialsDeepLink.parse accepts a credentials link, either in the app's own scheme
 * or as an https autoconfig path, and returns null for anything else. It runs under Robolectric so
 * that android.net.Uri works in a JVM test.
 */
package com.belrilix.app.data.share

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialsDeepLinkTest {
    private fun parse(link: String) = CredentialsDeepLink.parse(Uri.parse(link))

    @Test
    fun acceptsBothLinkForms() {
        // The scheme and host match regardless of case. The decoded login is trimmed, while the
        // password keeps its spaces.
        assertEquals(CredentialsDeepLink("anna", " p w"), parse("XGRKTURN://Credentials?login=%20anna%20&password=%20p%20w"))
        assertEquals(
            CredentialsDeepLink("bob", "secret"),
            parse("https://eu.cabinet.vendor.example/app/autoconfig?login=bob&password=secret"),
        )
    }

    @Test
    fun rejectsForeignHostsAndMissingFields() {
        // A wrong host or path, a blank login or an empty password each give null. The https host
        // that only shares the expected name without a dot boundary is refused too.
        assertNull(parse("xgrkturn://other?login=a&password=b"))
        assertNull(parse("https://xcabinet.vendor.example/autoconfig?login=a&password=b"))
        assertNull(parse("https://cabinet.vendor.example/profile?login=a&password=b"))
        assertNull(parse("xgrkturn://credentials?login=%20&password=b"))
        assertNull(parse("xgrkturn://credentials?login=a&password="))
    }
}
