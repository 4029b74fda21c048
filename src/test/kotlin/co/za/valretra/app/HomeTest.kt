/*
 * Checks navigation from the home screen, firm switching, role changes and the in-app web view,
 * all driven through the UI against the stub server. Some tests change server data between app
 * requests by mutating stub objects under synchronized(stub), which is the same lock the stub's
 * request handler takes.
 */
package co.za.valretra.app

import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    @Test fun everyScreenOpensFromHomeAndBackReturns() {
        signIn()
        // Each pair joins a home button with text that only its screen shows; after each screen,
        // back must return home, which is recognised by the SEND PANIC button.
        for ((entry, shown) in listOf(
            "Profile" to "Rank: Security Officer", "Emergency contacts" to "Provided contacts", "Firm panic" to "Panic Alert",
            "Active panics" to "No active panics.", "Patrol shift" to "Off shift", "Switch firm" to "Role: admin",
            "Voice assistant" to "One-shot command",
        )) {
            tap(entry)
            waitFor(shown)
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("SEND PANIC")
        }
    }

    @Test fun aNewRoleShowsAfterReloadAndAFirmLeftFallsBackToTheFirst() {
        signIn()
        tap("Switch firm")
        tap("Northcliff Watch")
        waitFor("SEND PANIC")
        // Dropping the member's firm entry at index 1 while that firm is selected means the next
        // reload no longer lists it, so the app has to fall back to the first firm.
        synchronized(stub) { stub.users.first { it.email == "thandi@example.com" }.json.getJSONArray("firms").remove(1) }
        tap("Change role")
        tap("Discipline")
        waitFor("Neighbourhood Watch")
        tap("Medical")
        tap("Rank")
        waitFor("Advanced Life Support")
        tap("Advanced Life Support")
        tap("Save")
        // The stub's POST me/discipline stores the codes, and GET me then returns the matching
        // rank object, so the line shows discipline and rank together.
        waitFor("medical · Advanced Life Support")
        assertTrue(ShadowToast.showedToast("Role updated"))
        waitFor("Sandton Patrol")
        tap("Open medical in app")
        waitFor("ValreTra · medical")
        var web: WebView? = null
        scenario!!.onActivity { web = webView(it.window.decorView) }
        // The web view must load the chosen discipline's page for firm f1; the stub serves
        // /valretra/firms/<id>/<discipline> only to members of that firm.
        assertEquals("${TestStub.url}/valretra/firms/f1/medical", shadowOf(web!!).lastLoadedUrl)
    }

    @Test fun switchingFirmShowsTheToastAndTheNewFirm() {
        signIn()
        tap("Switch firm")
        tap("Northcliff Watch")
        waitFor("SEND PANIC")
        assertTrue(shows("Northcliff Watch"))
        eventually { ShadowToast.showedToast("Switched to Northcliff Watch") }
    }

    @Test fun superAdminTabsChangeTheViewAsDiscipline() {
        signIn("admin@example.com", "admin123")
        waitFor("Neighbourhood Watch")
        tap("Medical")
        waitFor("Open medical in app")
    }

    @Test fun openInAppLoadsTheDisciplinePageWithTheSession() {
        signIn()
        tap("Open security in app")
        waitFor("ValreTra · security")
        var web: WebView? = null
        scenario!!.onActivity { web = webView(it.window.decorView) }
        assertEquals("${TestStub.url}/valretra/firms/f1/security", shadowOf(web!!).lastLoadedUrl)
        // The vt_sid cookie set at sign-in must be visible to the WebView's CookieManager and must
        // map to the signed-in member's session in the stub.
        val sid = CookieManager.getInstance().getCookie(TestStub.url).substringAfter("vt_sid=").substringBefore(';')
        assertEquals("thandi@example.com", stub.sessions[sid]?.user?.email)
    }
}
