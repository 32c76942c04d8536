package com.belrilix.app.data.share

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {
    @Test
    fun writtenLinksReadBackWhole() {
        val wg = ShareLink(
            peer = "203.0.113.7:56000",
            wgConf = "[Interface]\nPrivateKey = a+b/c=\nAddress = 10.8.0.3/32\n[Peer]\nAllowedIPs = 0.0.0.0/0",
            obfProfile = "rtpopus",
            vkLink = "https://vk.com/call/join/a?b=c&d",
        )
        val proxy = ShareLink(peer = "example.org:443")
        for (link in listOf(wg, proxy)) assertEquals(link, ShareLink.parse(link.toUri()))
        assertTrue(proxy.toUri().startsWith("xgrkturn://share?peer="))
    }

    @Test
    fun foreignOrIncompleteLinksAreRefusedAndPlainTextIsNoLink() {
        // A different host, a non-share URL, or a peer that is only a space gives null. isLink is
        // looser: after trimming it accepts an https link that parse refuses.
        assertNull(ShareLink.parse("xgrkturn://credentials?peer=a:1"))
        assertNull(ShareLink.parse("https://vk.com/call/join/abc"))
        assertNull(ShareLink.parse("xgrkturn://share?wg=%5BInterface%5D&peer=%20"))
        assertTrue(ShareLink.isLink(" https://vk.com/call/join/abc "))
        assertFalse(ShareLink.isLink("просто текст"))
    }
}
