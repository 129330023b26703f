/*
 * Checks that start joins both method handlers to their channels, and when a shared or a launch
 * link reaches a listener of links.
 */
package com.nortalix.magpie

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelsTest : HostTest() {
    @Test
    fun startJoinsBothHandlersToTheirChannels() {
        assertTrue(answer("downloads", "noSuchMethod").notImplemented)
        assertEquals("media_error: Missing argument: uri", answer("media", "openFile").error)
    }

    @Test
    fun aSharedLinkReachesTheListenerAtOnce() {
        host.listen("links")
        host.start()
        host.share("https://example.org/v/2")
        assertEquals(listOf("https://example.org/v/2"), host.events.map { it.second })
    }

    @Test
    fun aLaunchLinkIsKeptUntilAListenerComesAndSentOnce() {
        host.start("https://example.org/v/1")
        host.listen("links")
        host.recreate()
        // The launch link came before any listener; it must arrive once, and not again when the
        // host is recreated.
        assertEquals(listOf("https://example.org/v/1"), host.events.map { it.second })
    }
}
