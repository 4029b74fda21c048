package co.za.valretra.app.ui

/** A firm the member belongs to, from /me; [roleKey] is null when the server gives no role. */
data class FirmRef(val id: String, val name: String, val roleKey: String?)
