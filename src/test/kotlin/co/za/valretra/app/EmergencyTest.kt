/*
 * Exercises the emergency-contacts screen against the in-memory stub server: each test signs in,
 * opens the screen, and checks both what is shown and what the stub holds afterwards. Personal
 * contacts live in stub.personalContacts, keyed by email, so a test can clear them behind the
 * app's back to simulate a change made elsewhere. The offline tests stop the stub and restart it
 * on the TestStub.url port in a finally block, so the server answers at that URL again.
 */
package co.za.valretra.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EmergencyTest : AppTest() {
    private fun open() {
        signIn()
        tap("Emergency contacts")
    }

    @Test fun theListGroupsProvidedContactsByKind() {
        open()
        waitFor("Provided contacts")
        for (text in listOf("Police", "SAPS Emergency", "Security", "Sandton Control Room", "Northcliff Control Room")) assertTrue(text, shows(text))
        assertFalse(shows("Your contacts"))
    }

    @Test fun aContactIsAddedUnderYourContactsAndRemoved() {
        open()
        tap("Add contact")
        waitFor("Add a contact")
        // Save must start disabled before any field is filled; last() is taken because more than
        // one node may carry exactly that text.
        assertTrue(SemanticsProperties.Disabled in find("Save", substring = false).last().config)
        type("Name", "Medical aid")
        type("Phone", "0800111222")
        tap("Save")
        waitFor("Your contacts")
        assertTrue(shows("Medical aid"))
        tap("✕")
        tap("Remove")
        eventually { !shows("Medical aid") }
        // The stub's DELETE handler removes the contact by id, so the member's list in the stub is
        // left empty.
        assertTrue(stub.personalContacts.getValue("thandi@example.com").isEmpty())
    }

    /** Thandi's own contact, added from another device, then the list opened once. */
    private fun openWithOwnContact() {
        asMember("thandi@example.com", "pass123", "/valretra/api/me/emergency-contacts", "contact_name" to "Medical aid", "contact_number" to "0800111222")
        open()
        waitFor("Medical aid")
    }

    @Test fun removingAContactRemovedElsewhereSaysSoAndKeepsTheList() {
        openWithOwnContact()
        // With the stub's list cleared, the later DELETE finds nothing to remove and gets a 404,
        // which the screen must report while keeping its own copy of the entry.
        stub.personalContacts.getValue("thandi@example.com").clear()
        tap("✕")
        tap("Remove")
        waitFor("Could not remove contact")
        assertTrue(shows("Medical aid"))
    }

    @Test fun withTheServerDownTheLastListLoadedShowsWithoutTheDefaults() {
        openWithOwnContact()
        // Returning home before stopping the stub means the second opening of the list can only
        // draw on what the first opening loaded.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("SEND PANIC")
        stub.stop()
        try {
            tap("Emergency contacts")
            waitFor("Medical aid")
            // When a previously loaded list exists, neither the built-in defaults nor the error
            // notice should appear.
            assertFalse(shows("Police (SAPS)"))
            assertFalse(shows("Could not load contacts"))
        } finally {
            stub.start(URI(TestStub.url).port)
        }
    }

    @Test fun withTheServerDownTheDefaultsAndTheNoticeShow() {
        signIn()
        stub.stop()
        try {
            tap("Emergency contacts")
            waitFor("Could not load contacts (offline?)")
            assertTrue(shows("Police (SAPS)"))
        } finally {
            stub.start(URI(TestStub.url).port)
        }
    }

    @Test fun tappingANumberOpensTheDialer() {
        open()
        tap("SAPS Emergency")
        tap("Open dialer")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The intent carries the number as a tel: URI and only opens the dialer, without placing a
        // call.
        assertEquals("tel:10111", intent.dataString)
    }
}
