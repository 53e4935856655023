/*
 * Holds one device entry from the server, with pairing statuses, network details and versions, and
 * derives its display name, address and allowed actions.
 */
package com.dorverel.hermesandroid

data class HermesDeviceRow(
    val id: String,
    val deviceId: String,
    val inboundStatus: String,
    val outboundStatus: String,
    val online: Boolean,
    val ip: String,
    val httpPort: Int,
    val endpointKind: String,
    val url: String,
    val computerName: String,
    val os: HermesDeviceOS,
    val agentVersion: String,
    val webUiVersion: String,
    val responseMs: Int,
    val requestedAt: Double,
    val lastSeenAt: Double,
    val updatedAt: Double
) {
    /**
     * Falls back from computer name to IP, then to id.
     */
    val displayName: String
        get() = computerName.ifBlank { ip.ifBlank { id } }

    /**
     * Shows host:port only when both are set, otherwise the url, otherwise a dash.
     */
    val endpoint: String
        get() = if (ip.isNotBlank() && httpPort > 0) "$ip:$httpPort" else url.ifBlank { "—" }

    /**
     * Pairing can be requested only while online with no outbound request or a rejected one.
     */
    val canRequestPairing: Boolean
        get() = online && (outboundStatus == "none" || outboundStatus == "rejected")

    val canBlock: Boolean
        get() = inboundStatus != "blocked"

    val requestProcessed: Boolean
        get() = inboundStatus != "pending"

}
