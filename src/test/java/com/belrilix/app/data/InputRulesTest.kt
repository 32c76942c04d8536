package com.belrilix.app.data

import com.belrilix.app.data.config.ClientId
import com.belrilix.app.data.config.HostPort
import com.belrilix.app.data.config.ObfProfile
import com.belrilix.app.data.server.ServerJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InputRulesTest {
    @Test
    fun generatedClientIdsAndObfKeysAreValidAndOthersAreNot() {
        val id = ClientId.generate()
        assertTrue(ClientId.isValid(id) && ClientId.isValid(id.uppercase()))
        assertNotEquals(id, ClientId.generate())
        listOf("", id.dropLast(1), id.dropLast(1) + "g", "$id 0").forEach { assertFalse(it, ClientId.isValid(it)) }

        val key = ObfProfile.generateKey()
        assertTrue(ObfProfile.isValidKey(key))
        // A client id is not accepted as a key, so the two formats are told apart.
        assertFalse(ObfProfile.isValidKey(id))
        assertFalse(ObfProfile.isValidKey(key.dropLast(1) + "z"))
    }

    @Test
    fun hostPortAcceptsAddressesAndNamesWithAPort() {
        // IPv6 hosts are accepted only inside brackets followed by a colon and a port.
        listOf("0.0.0.0:56000", "127.0.0.1:40537", "vpn.example.org:443", "[::1]:8080", "[2001:db8::1]:1")
            .forEach { assertTrue(it, HostPort.isValid(it)) }
        listOf(
            "", "host", ":80", "1.2.3.4:0", "1.2.3.4:65536", "1.2.3.4:8a", "300.1.1.1:80", "1.2.3:80",
            "bad_name.org:80", "-a.org:80", "[::1]8080", "[1::2::3]:80", "::1:80",
        ).forEach { assertFalse(it, HostPort.isValid(it)) }
    }

    @Test
    fun dnsListKeepsValidAddressesOnceAndFlagsTheRest() {
        val raw = "1.1.1.1, 8.8.8.8;1.1.1.1\n2606:4700::1111"
        assertEquals(listOf("1.1.1.1", "8.8.8.8", "2606:4700::1111"), DnsList.normalize(raw))
        assertFalse(DnsList.hasInvalidTokens(raw))
        // normalize silently drops hostnames and malformed addresses, and hasInvalidTokens is what
        // reports them. Input made only of separators gives an empty list and no error.
        assertEquals(listOf("9.9.9.9"), DnsList.normalize("dns.google, 9.9.9.9 1.2.3 256.0.0.1"))
        assertTrue(DnsList.hasInvalidTokens("9.9.9.9, dns.google"))
        assertTrue(DnsList.normalize(" , ").isEmpty() && !DnsList.hasInvalidTokens(" , "))
    }

    @Test
    fun serverJsonGivesAnEmptyListForBadInput() {
        // Null, blank, non-JSON, an object instead of an array, an entry without an id, and
        // truncated JSON all give an empty list instead of throwing.
        listOf(null, "", "  ", "not json", "{\"id\":\"a\"}", "[{\"name\":\"no id\"}]", "[{\"id\":\"a\",\"name\":")
            .forEach { assertEquals(it, emptyList<Any>(), ServerJson.decodeList(it)) }
        // Unknown keys such as "later" are ignored.
        assertEquals(listOf("a"), ServerJson.decodeList("[{\"id\":\"a\",\"name\":\"A\",\"later\":1}]").map { it.id })
    }
}
