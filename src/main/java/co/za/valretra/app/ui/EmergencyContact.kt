package co.za.valretra.app.ui

/** One row of the emergency directory; only [Source.PERSONAL] rows belong to the member. */
data class EmergencyContact(
    val id: String,
    val kind: String,
    val name: String,
    val number: String,
    val notes: String?,
    val source: Source,
) {
    enum class Source { PERSONAL, FIRM, GLOBAL }
}
