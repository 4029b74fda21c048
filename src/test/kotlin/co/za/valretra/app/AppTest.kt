package co.za.valretra.app

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import co.za.valretra.app.api.dataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.ValreTraStub

/** The stub server, started once per class loader; the app's one setting points at it. */
object TestStub {
    val stub = ValreTraStub()
    val url: String = stub.start(Integer.getInteger("stub.port", 0)).also { System.setProperty("valretra.baseUrl", it) }
}

/** MainActivity under Robolectric against the stub, with the host's part: permissions, services. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val stub: ValreTraStub get() = TestStub.stub.also { TestStub.url }
    var scenario: ActivityScenario<MainActivity>? = null
    val services = mutableMapOf<String, ServiceController<out Service>>()

    @Before fun cleanStart() {
        stub.reset()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After fun close() {
        scenario?.close()
        services.values.forEach { it.destroy() }
    }

    /** Starts (or restarts) the app, as a tap on its icon does. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun tap(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodesWithText(text, substring)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(value)
    }

    fun signIn(email: String = "thandi@example.com", password: String = "pass123") {
        launch()
        waitFor("Password")
        type("Email", email)
        type("Password", password)
        tap("Login")
        waitFor("Hi, ")
        compose.waitUntil(10_000) { !shows("No firm") }
    }

    /** Waits, in real time, for [check] while the main looper and the compose clock run. */
    fun eventually(timeout: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
            Thread.sleep(50)
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** The host starts and stops the services that the app asked for. */
    fun runServices() {
        val host = shadowOf(app)
        while (true) {
            val intent = host.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = host.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    /** Another member of the stub, acting through the API with its own session. */
    fun asMember(email: String, password: String, path: String, vararg fields: Pair<String, String>): Int {
        val jar = object : CookieJar {
            val cookies = mutableListOf<Cookie>()
            override fun loadForRequest(url: HttpUrl) = cookies.toList()
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this.cookies.removeAll { c -> cookies.any { it.name == c.name } }; this.cookies += cookies }
        }
        val http = OkHttpClient.Builder().cookieJar(jar).readTimeout(10, TimeUnit.SECONDS).build()
        fun csrf() = http.newCall(Request.Builder().url("${TestStub.url}/valretra/api/csrf-token").build()).execute()
            .use { JSONObject(it.body!!.string()).getString("csrfToken") }
        fun post(p: String, f: List<Pair<String, String>>) = http.newCall(Request.Builder().url(TestStub.url + p)
            .post(FormBody.Builder().apply { f.forEach { add(it.first, it.second) }; add("_csrf", csrf()) }.build()).build()).execute().use { it.code }
        post("/valretra/auth/login", listOf("email" to email, "password" to password))
        return post(path, fields.toList())
    }
}
