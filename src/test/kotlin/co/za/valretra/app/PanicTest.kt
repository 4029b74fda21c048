/*
 * Covers the civilian panic, the firm panic with its countdown, and the list of other members'
 * panics, checking both the UI and the JSON objects the stub records in stub.panics.
 */
package co.za.valretra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PanicTest : AppTest() {
    @Test fun civilianPanicReachesTheStubAndEndsWithAReason() {
        signIn()
        type("Message", "Intruder at the back")
        tap("Police")
        tap("Fire")
        tap("SEND PANIC")
        waitFor("Your panic is live")
        val panic = stub.panics.single()
        assertEquals("Intruder at the back", panic.getString("message"))
        // The two chosen targets arrive as repeated scope[] fields, and the stub keeps them in
        // that order as a JSON array.
        assertEquals("[\"police\",\"fire\"]", panic.getJSONArray("scope").toString())
        eventually { ShadowToast.showedToast("🚨 Panic sent to Police, Fire — help is on the way") }
        type("Reason", "False alarm")
        tap("End panic")
        waitFor("SEND PANIC")
        // The stub's end route writes end_reason onto every open panic the member has, so the
        // object read earlier now carries it.
        assertEquals("False alarm", panic.getString("end_reason"))
    }

    @Test fun firmPanicFiresAfterTheCountdownButNotWhenCancelled() {
        signIn()
        tap("Firm panic")
        tap("PANIC")
        waitFor("Sending panic in")
        tap("Cancel")
        // Advancing the compose clock 7 s after Cancel shows that a cancelled countdown sends
        // nothing.
        compose.mainClock.advanceTimeBy(7_000)
        settle()
        assertTrue(stub.panics.isEmpty())
        tap("PANIC")
        eventually { shows("PANIC ALERT SENT") }
        eventually { stub.panics.size == 1 }
        // The firm panic goes through the per-firm trigger route, so firms holds only that firm's
        // id rather than every firm the member belongs to.
        assertEquals("f1", stub.panics[0].getString("firms"))
        tap("Stand down")
        eventually { stub.panics[0].has("ended_at") }
    }

    @Test fun activePanicsListAnotherMembersLiveAndEndedPanics() {
        asMember("admin@example.com", "admin123", "/valretra/firms/f1/panic/trigger")
        asMember("admin@example.com", "admin123", "/valretra/api/civilian/panic/end", "end_reason" to "Resolved")
        asMember("admin@example.com", "admin123", "/valretra/firms/f1/panic/trigger", "lat" to "-26.1", "lng" to "28.05")
        signIn()
        tap("Active panics")
        waitFor("Recently ended")
        // The setup raised two panics from one other member, ending one of them, so both the live
        // and the ended entry must be listed under the exact title.
        assertEquals(2, find("🚨 Sipho Dlamini", substring = false).size)
        tap("Navigate")
        // Navigate builds a geo: URI from the coordinates the stub stored for the live panic.
        assertEquals("geo:-26.1,28.05?q=-26.1,28.05", shadowOf(app).nextStartedActivity.dataString)
    }
}
