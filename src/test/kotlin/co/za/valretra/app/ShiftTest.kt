/*
 * Tests the patrol shift: clocking in and out through the UI, the LocationService's location
 * upload, and its alert notifications. The test builds the service directly with Robolectric and
 * records it in the base class's services map. It reaches private fields and startAlertPolling by
 * reflection, so a poll can run without waiting for the timer. Alerts are read back from the
 * shadow NotificationManager, filtered to the service's alert channel and reduced to their titles.
 */
package co.za.valretra.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import co.za.valretra.app.service.LocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShiftTest : AppTest() {
    private fun service(): LocationService {
        // Creates and starts the service with a firmId extra and records its controller in
        // services under the class name.
        val controller = Robolectric.buildService(LocationService::class.java, Intent().putExtra("firmId", "f1")).create().startCommand(0, 1)
        services[LocationService::class.java.name] = controller
        return controller.get()
    }

    /**
     * Reads a private field by name through reflection, so renaming the field breaks these tests
     * only at runtime.
     */
    private fun field(svc: LocationService, name: String) = LocationService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(svc)

    /** Runs the next alert poll now instead of in 20 s. */
    private fun poll(svc: LocationService) {
        (field(svc, "pollJob") as Job).cancel()
        LocationService::class.java.getDeclaredMethod("startAlertPolling").apply { isAccessible = true }.invoke(svc)
    }

    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == LocationService.ALERT_CHANNEL_ID }.map { it.extras.getString("android.title") }

    @Test fun clockInAfterThePermissionStartsShiftAndServiceAndClockOutStopsBoth() {
        signIn()
        tap("Patrol shift")
        tap("Clock In + Start Location Sharing")
        // Denying the location permission must leave the member off shift; the later shiftLog
        // check shows that the denied attempt never reached the stub.
        answer(allow = false)
        settle()
        assertTrue(shows("Off shift"))
        tap("Clock In + Start Location Sharing")
        answer(allow = true)
        waitFor("On shift")
        runServices()
        assertTrue(LocationService::class.java.name in services)
        // The stub appends "start <email> <firm>" on POST shifts/start, so a single entry means
        // exactly one clock-in reached it.
        assertEquals(listOf("start thandi@example.com f1"), stub.shiftLog)
        tap("Clock Out")
        waitFor("Off shift")
        runServices()
        // Clocking out must stop the service, leaving no started service recorded.
        assertTrue(services.isEmpty())
        assertEquals("end thandi@example.com f1", stub.shiftLog.last())
    }

    @Test fun aLocationFixReachesTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
        val callback = field(service(), "callback") as LocationCallback
        // Feeding a fix straight into the service's callback skips the location provider; the stub
        // parses lat and lng from the POST me/location form as doubles.
        callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = -26.1; longitude = 28.05 })))
        eventually { stub.locations.size == 1 }
        assertEquals(28.05, stub.locations[0].getDouble("lng"), 0.0)
    }

    @Test fun afterPrimingEachNewDispatchOrPanicNotifiesOnce() {
        // This dispatch exists before the service starts, so once priming ends it must count as
        // already seen and raise no alert.
        asMember("admin@example.com", "admin123", "/stub/dispatch", "email" to "thandi@example.com", "firm" to "f1", "note" to "Old")
        signIn()
        val svc = service()
        eventually { field(svc, "primed") == true }
        assertTrue(alerts().isEmpty())
        asMember("admin@example.com", "admin123", "/stub/dispatch", "email" to "thandi@example.com", "firm" to "f1",
            "priority" to "p1", "location_name" to "Gate 3", "note" to "Alarm", "lat" to "-26.1", "lng" to "28.05")
        asMember("admin@example.com", "admin123", "/valretra/firms/f1/panic/trigger")
        poll(svc)
        eventually { alerts().size == 2 }
        // The titles are built from the dispatch priority (p1 here) and the panicker_name the stub
        // recorded for the panic.
        assertEquals(setOf("🔔 Dispatch (P1)", "🚨 PANIC — Sipho Dlamini"), alerts().toSet())
        asMember("admin@example.com", "admin123", "/stub/dispatch", "email" to "thandi@example.com", "firm" to "f1", "note" to "Again")
        poll(svc)
        eventually { alerts().size == 3 }
        // The pause gives any duplicate notification time to appear before the count is checked
        // again, which proves each item alerts only once.
        Thread.sleep(300)
        assertEquals(3, alerts().size)
        // The third dispatch gave no priority, so the stub stored its default of p2.
        assertTrue("🔔 Dispatch (P2)" in alerts())
    }
}
