package co.za.valretra.app

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.Duration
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
        compose.mainClock.autoAdvance = false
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

    /** Every window's merged semantics: the app's own window first, then dialogs and menus. */
    fun roots(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        return views.flatMap { roots(it) }.map { it.semanticsOwner.rootSemanticsNode }
    }

    fun nodes(roots: List<SemanticsNode> = roots()): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots.flatMap { all(it) }
    }

    fun labels(n: SemanticsNode): List<String> = with(n.config) {
        getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + listOfNotNull(getOrNull(SemanticsProperties.ToggleableState)?.let { "switch" })
    }

    fun find(text: String, substring: Boolean = true, roots: List<SemanticsNode> = roots()) =
        nodes(roots).filter { n -> labels(n).let { it + it.joinToString(" ") }.any { if (substring) text in it else it == text } }

    fun shows(text: String) = find(text).isNotEmpty()

    fun waitFor(text: String, timeout: Long = 10_000) = eventually(timeout) { shows(text) }

    /**
     * Lets the app draw what changed. The semantics are read directly, without waiting for compose
     * to be idle: a dialog holding a multi-line text field keeps asking for layout under Robolectric.
     */
    fun frames() {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** Taps the first control showing [text] in the topmost window that shows it (a menu, a dialog, the app). */
    fun tap(text: String, substring: Boolean = false) {
        eventually { find(text, substring).isNotEmpty() }
        var node = roots().reversed().firstNotNullOfOrNull { find(text, substring, listOf(it)).firstOrNull() }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "$text can't be tapped" }
        // A device ignores a tap on a disabled control.
        check(SemanticsProperties.Disabled !in node.config) { "$text is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    fun type(label: String, value: String) {
        eventually { find(label).any { SemanticsActions.SetText in it.config } }
        find(label).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames()
    }

    fun signIn(email: String = "thandi@example.com", password: String = "pass123") {
        launch()
        waitFor("Password")
        type("Email", email)
        type("Password", password)
        tap("Login")
        waitFor("Hi, ")
        eventually { !shows("No firm") }
    }

    /** Lets a second of real time pass with the app running, so a request on its way lands. */
    fun settle() = repeat(20) {
        Thread.sleep(50)
        frames()
    }

    fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Waits, in real time, for [check] while the main looper and the compose clock run. */
    fun eventually(timeout: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
            Thread.sleep(20)
            frames()
        }
    }

    /** The host starts and stops the services that the app asked for. */
    fun runServices() {
        val host = shadowOf(app)
        while (true) {
            val intent = host.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = host.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * The person answers the last permission prompt. The answer comes back as the platform's prompt
     * returns it, through the activity's result dispatch, which also clears the pending request.
     */
    fun answer(allow: Boolean) = scenario!!.onActivity { a ->
        val req = shadowOf(a).lastRequestedPermission ?: return@onActivity
        val names = req.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data)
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
