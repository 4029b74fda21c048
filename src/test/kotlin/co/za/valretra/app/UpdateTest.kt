/*
 * Checks the self-update flow against APK files placed in the stub's release directory. That
 * directory is emptied before and after each test, so releases never carry over from one test to
 * the next.
 */
package co.za.valretra.app

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    @Before @After fun noReleases() {
        stub.releaseDir.deleteRecursively()
        stub.releaseDir.mkdirs()
    }

    @Test fun aNewerReleaseIsDownloadedAndInstalled() {
        // The stub's latest route parses this name as version code 40 and version name 0.5.0, and
        // it reads the .txt file beside it as the release notes.
        File(stub.releaseDir, "40-0.5.0.apk").writeBytes(ByteArray(50_000) { it.toByte() })
        File(stub.releaseDir, "40-0.5.0.txt").writeText("Faster panic alerts.")
        launch()
        waitFor("Update ready — v0.5.0")
        waitFor("Faster panic alerts.")
        tap("Install")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // All 50,000 bytes must be saved under a file named for the version code.
        assertEquals(50_000L, File(app.filesDir, "updates/update-40.apk").length())
    }

    @Test fun theSameVersionShowsNoBanner() {
        // The test expects version code 36 to count as not newer than the running app.
        File(stub.releaseDir, "36-0.4.31.apk").writeBytes(ByteArray(10))
        launch()
        eventually { synchronized(stub) { "GET /valretra/api/app/latest" in stub.requests } }
        settle()
        assertFalse(shows("Update"))
    }

    @Test fun aFailedDownloadShowsNoReadyBanner() {
        // A directory with an .apk name passes the stub's name filter for latest, but it is not a
        // file, so the download route answers 404.
        File(stub.releaseDir, "41-0.6.0.apk").mkdirs()
        launch()
        eventually { synchronized(stub) { "GET /valretra/api/app/download/41-0.6.0.apk" in stub.requests } }
        settle()
        assertFalse(shows("Update ready"))
    }
}
