/*
 * Tests the devices hub: the on-screen order of devices and requests, a scan, pairing by device
 * and by address, and answers to inbound requests. Against one-off answers, it also tests how
 * HermesApi parses device state and maps pairing actions to HTTP calls. Order on screen is checked
 * through screenText, which joins the visible texts with " | ". Each name is therefore searched as
 * "| name |", starting after the previous match.
 */
package com.dorverel.hermesandroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DevicesTest : AppTest() {
    /** J18: devices online first, by endpoint kind, by name; pending requests first; a scan ends with its time. */
    @Test
    fun devicesAndRequestsAreSortedAndAScanRuns() {
        val activity = loggedIn()
        openHub(activity, "设备")
        waitText(activity, "pixel-8")
        val text = screenText(activity)
        val order = listOf("office-pc", "Studio-Mac", "gpu-box", "vps-tokyo", "backup-nas", "lab-pi", "ipad-air", "pixel-8", "gpu-box", "old-laptop")
        // from moves past each match, so the names must appear in exactly this sequence; gpu-box
        // is listed twice, so its second search must find a later occurrence.
        var from = 0
        order.forEach { name ->
            val at = text.indexOf("| $name |", from)
            assertTrue("$name after $from in $text", at >= from)
            from = at + 1
        }
        // Before any scan, the last-scan line shows a dash; afterwards it must show a time
        // beginning with 20, and the scanning text must be gone.
        assertTrue(has(activity, "上次扫描  —"))
        click(activity, "扫描")
        waitFor("the scan to end") { has(activity, "上次扫描  20") && !has(activity, "正在扫描") }
    }

    /** J19: pair with a device, then by URL (blank refused); approve, block, unblock, delete a request. */
    @Test
    fun pairAndAnswerRequests() {
        val activity = loggedIn()
        openHub(activity, "设备")
        click(activity, "请求配对")
        waitFor("vps-tokyo requested") { screenText(activity).contains("vps-tokyo | 在线 | 公网 | 已发送请求") }

        click(activity, "按地址配对")
        click(activity, "发送请求")
        // A blank address is refused with a prompt, before any request is sent.
        waitText(activity, "请输入设备地址")
        input(activity, "设备地址，如 http://192.168.1.8:8642").setText("10.0.0.9:9000")
        click(activity, "发送请求")
        waitFor("the device by URL") { screenText(activity).contains("局域网 | 已发送请求 | 地址  10.0.0.9:9000") }

        click(activity, "批准")
        waitFor("pixel-8 approved") { screenText(activity).contains("pixel-8 | 已批准") }
        click(activity, "拉黑")
        waitFor("pixel-8 blocked") { screenText(activity).contains("pixel-8 | 已拉黑") }
        click(activity, "解除拉黑")
        waitFor("pixel-8 unblocked") { screenText(activity).contains("pixel-8 | 未配对") }
        click(activity, "删除记录")
        waitFor("pixel-8 gone") { !has(activity, "pixel-8") }
    }

    @Test
    fun rowsAreParsedAndSorted() {
        val body = """{"scanning": true, "lastScannedAt": "2026-01-01T00:00:00Z", "devices": [
            {"id": "a", "computer_name": "zeta", "online": true, "endpoint_kind": "tailscale"},
            {"id": "b", "computerName": "Beta", "online": true, "endpointKind": "lan", "ip": "10.0.0.2", "httpPort": 8642, "lastSeenAt": 1767225600000},
            {"id": "c", "ip": "10.0.0.3", "endpoint_kind": "lan"},
            {"id": "d", "computer_name": "alpha", "online": true, "endpoint_kind": "lan", "outbound_status": "rejected"},
            {"id": "e", "url": "https://x.example", "online": true},
            {"computer_name": "no id", "online": true},
            {"id": "f", "computer_name": "mystery", "online": true, "endpoint_kind": "wormhole", "outbound_status": "pending"}],
          "requests": [{"id": "r1", "inbound_status": "approved"}, {"id": "r2", "inbound_status": "pending"},
            {"id": "r3", "inboundStatus": "blocked"}, {"id": "r4", "inbound_status": "pending"}]}"""
        val state = OneAnswer(200, body).use { HermesApi().fetchDevices(it.auth) }
        assertEquals(true, state.scanning)
        assertEquals("2026-01-01T00:00:00Z", state.lastScannedAt)
        val rows = state.devices.associateBy { it.id }
        // The entry without an id is dropped; every other entry is kept, whatever its other
        // fields.
        assertEquals(setOf("a", "b", "c", "d", "e", "f"), rows.keys)
        // ip and httpPort combine into host:port, and a lastSeenAt given in milliseconds is read
        // back in seconds.
        assertEquals("10.0.0.2:8642", rows.getValue("b").endpoint)
        assertEquals(1767225600.0, rows.getValue("b").lastSeenAt, 0.0)
        // With no endpoint kind but a url, the kind becomes custom and the url is used as the
        // endpoint; a row with no name is displayed by its ip.
        assertEquals("custom", rows.getValue("e").endpointKind)
        assertEquals("https://x.example", rows.getValue("e").endpoint)
        assertEquals("10.0.0.3", rows.getValue("c").displayName)
        // a and d, both online with no outbound status or a rejected one, can request pairing; f,
        // which is pending, and c, which is offline, cannot.
        assertEquals(listOf(true, true, false, false), listOf("a", "d", "f", "c").map { rows.getValue(it).canRequestPairing })

        // deviceOrder is reached through an activity, so one is launched. Online rows come first,
        // then lan, tailscale, custom and unknown kinds in that order, then names compared without
        // regard to case.
        val sorted = state.devices.sortedWith(launch().deviceOrder()).map { it.displayName }
        assertEquals(listOf("alpha", "Beta", "zeta", "e", "mystery", "10.0.0.3"), sorted)
        val requests = state.requests.sortedWith(DeviceRequestProcessedComparator())
        // Pending requests come first in their original order, followed by the rest; only the
        // blocked request cannot be blocked again.
        assertEquals(listOf("r2", "r4", "r1", "r3"), requests.map { it.id })
        assertEquals(listOf(true, true, true, false), requests.map { it.canBlock })
    }

    @Test
    fun pairingActionsMapToMethodAndPathAndUnknownOnesAreRefused() {
        OneAnswer(200, """{"devices": [], "requests": []}""").use { server ->
            val api = HermesApi()
            // deleteHistory is the only action sent as DELETE, to request-history; each of the
            // others is a POST to its own name.
            listOf("approve", "reject", "block", "unblock", "deleteHistory").forEach { api.updateDevicePairing(server.auth, "r1", it) }
            assertEquals(
                listOf("POST approve", "POST reject", "POST block", "POST unblock", "DELETE request-history").map {
                    it.substringBefore(' ') + " /api/devices/r1/" + it.substringAfter(' ')
                },
                server.asked.map { it.method + " " + it.path },
            )
            val error = runCatching { api.updateDevicePairing(server.auth, "r1", "remove") }.exceptionOrNull()
            // An unknown action throws IllegalArgumentException before any request is sent, so the
            // count stays at five.
            assertTrue(error is IllegalArgumentException)
            assertEquals(5, server.asked.size)
        }
    }
}
