/*
 * Runs MainActivity under Robolectric as an interactive console session: main runs the Terminal
 * test through JUnitCore and exits with its result, while Terminal.run launches the app and reads
 * one command per input line. Before each prompt, pass lets a second go by and reports what the
 * host saw, comparing against the counters, maps and sets the class keeps so each event prints
 * once. A failing command prints one line and the loop goes on until quit or end of input.
 */
package co.za.valretra.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The start: `mvn -q test-compile exec:exec@launch` runs [Terminal] from a plain `main`. */
object DevLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Terminal::class.java)
        result.failures.forEach { println(it.trace) }
        // Exit status is 0 only if run finished without a failure.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * MainActivity under Robolectric against the stub, used from the terminal. The driver plays the
 * host: it shows the screen, taps, types, answers permission prompts, runs the services the app
 * starts, and hands speech results and location fixes to the app.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Terminal : AppTest() {
    private val help = "commands: show | shot [file.png] | tap TEXT | type LABEL = VALUE | back | wait [SECONDS] | " +
        "allow | deny | hear WORDS | fix LAT LNG | restart | quit"
    /**
     * Toasts already reported; when the count grows only the latest toast's text is printed, so
     * two toasts in one pass show as one.
     */
    private var toasts = 0
    private var notified = mapOf<String, String>()
    private var page: String? = null
    private var running = setOf<String>()
    /**
     * Last permission request announced; compared by identity, so each new request object is
     * announced once.
     */
    private var prompt: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        println("stub server: ${TestStub.url}   dispatcher: curl -d email=thandi@example.com -d firm=f1 -d note=Alarm ${TestStub.url}/stub/dispatch")
        println("releases: put VERSIONCODE-VERSIONNAME.apk (notes in .txt beside it) into ${stub.releaseDir.absolutePath}")
        println(help)
        launch()
        show()
        shot("target/screenshots/splash.png")
        val input = System.`in`.bufferedReader()
        while (true) {
            // The pass before every prompt reports the effects of the previous command, such as a
            // reply that arrived meanwhile.
            pass(1.0)
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                // tap tries an exact text match first and falls back to a substring match only
                // when none exists; hear feeds the words to the latest SpeechRecognizer created.
                when (cmd) {
                    "show" -> show()
                    "shot" -> shot(arg.ifEmpty { "target/screenshots/screen.png" })
                    "tap" -> tap(arg, substring = find(arg, substring = false).isEmpty())
                    "type" -> type(arg.substringBefore('=').trim(), arg.substringAfter('=').trim())
                    "back" -> scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass(arg.toDoubleOrNull() ?: 5.0)
                    "allow", "deny" -> answer(cmd == "allow")
                    "hear" -> Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(arg)) })
                    "fix" -> fix(arg.split(' ').map { it.toDouble() })
                    "restart" -> launch()
                    "quit" -> break
                    "" -> {}
                    else -> println(help)
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lines()?.first()}")
            }
        }
    }

    /** Lets [seconds] of real and app time pass, and reports what the host saw meanwhile. */
    private fun pass(seconds: Double) {
        // With 0 seconds no 100 ms tick runs, but the reports below still do; wait 5 gives about
        // 50 ticks.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            frames()
            runServices()
        }
        val host = shadowOf(app)
        while (true) {
            // Drains every intent the app started; the permission request intent is skipped
            // because prompts are reported from the activity below.
            val i = host.nextStartedActivity ?: break
            if (i.action != "android.content.pm.action.REQUEST_PERMISSIONS") println("[host] opened: ${i.action} ${i.data ?: ""} ${i.type ?: ""}")
        }
        if (ShadowToast.shownToastCount() > toasts) println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        // Keyed by tag and id, so a notification posted again with new text is reported again.
        val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associate {
            "${it.tag}:${it.id}" to "${it.notification.extras.getString("android.title")} — ${it.notification.extras.getCharSequence("android.text")}"
        }
        // Only new or changed entries are printed; a cancelled notification just drops out of the
        // map.
        posted.filter { notified[it.key] != it.value }.values.forEach { println("[notification] $it") }
        notified = posted
        scenario?.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            if (req != null && req !== prompt) {
                prompt = req
                println("[host] permission prompt: ${req.requestedPermissions.joinToString()} — answer allow or deny")
            }
        }
        scenario?.onActivity { a -> showPage(webView(a.window.decorView)?.let { shadowOf(it).lastLoadedUrl }) }
        if (services.keys != running) println("[host] running services: ${services.keys.map { it.substringAfterLast('.') }}")
        running = services.keys.toSet()
    }

    private fun show() = roots().forEach { print(it) }

    /**
     * The renderer's stand-in: Robolectric's WebView draws nothing, so a newly loaded page is shown
     * as its URL and its text, fetched with the cookies that CookieManager holds for that URL.
     */
    private fun showPage(url: String?) {
        // page is set before the null check, so once the WebView is gone a later load of the same
        // URL is reported again.
        if (url == page) return
        page = url
        if (url == null) return
        println("[web] $url")
        // Sending the WebView's cookies makes the server see the app's session; the stub answers a
        // signed-out page GET with a Please sign in page.
        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
        val html = OkHttpClient().newCall(Request.Builder().url(url).header("Cookie", cookie).build()).execute().use { it.body!!.string() }
        // The title element is dropped whole and every other tag becomes a line break, so
        // <h1>A</h1><p>B</p> prints as two lines, A and B.
        html.replace(Regex("<title>.*?</title>|<[^>]+>"), "\n").lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { println("[web]   $it") }
    }

    private fun print(node: SemanticsNode) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
        val tappable = c.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        val enabled = !c.contains(SemanticsProperties.Disabled)
        // A field prints its label and typed value; other nodes print only with text, a
        // description or a toggle state, marked [tap] if clickable or [disabled] if clickable but
        // disabled. Silent nodes still have their children walked.
        when {
            edit != null -> println("  [field ${text.orEmpty()}] $edit")
            text != null || desc != null || toggle != null ->
                println("  " + (if (tappable) (if (enabled) "[tap] " else "[disabled] ") else "") + (toggle?.let { "switch [$it] " } ?: "") + listOfNotNull(text, desc).joinToString(" "))
        }
        node.children.forEach { print(it) }
    }

    private fun shot(path: String) = scenario!!.onActivity { a ->
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File(path).absoluteFile.apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    private fun fix(latLng: List<Double>) {
        // The service is found by class name among the running services; when absent only a
        // message is printed.
        val service = services["co.za.valretra.app.service.LocationService"]?.get() ?: return println("! LocationService is not running")
        val callback = service.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(service) as LocationCallback
        // fix -26.2 28.04 delivers one gps Location at latitude -26.2, longitude 28.04; fewer than
        // two numbers throws, which run reports as one line.
        callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = latLng[0]; longitude = latLng[1] })))
    }
}
