/*
 * Tests the voice assistant: a one-shot spoken command, and the wake-word switch that runs
 * WakeWordService. Speech is faked by pushing a results bundle into the most recently created
 * ShadowSpeechRecognizer, so hear() must follow whatever started listening.
 */
package co.za.valretra.app

import android.os.Bundle
import android.speech.SpeechRecognizer
import co.za.valretra.app.service.WakeWordService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

class VoiceTest : AppTest() {
    private fun hear(words: String) = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })

    private fun open() {
        // RECORD_AUDIO is granted up front, so no permission dialog has to be answered.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        signIn()
        tap("Voice assistant")
    }

    @Test fun aSpokenPanicCommandRaisesTheCivilianPanic() {
        open()
        tap("🎙 One-shot command")
        waitFor("Stop listening")
        hear("panic now please")
        waitFor("\"panic now please\"")
        eventually { stub.panics.size == 1 }
        // The recognised phrase becomes the civilian panic message, with a fixed prefix added.
        assertEquals("Voice command: panic now please", stub.panics[0].getString("message"))
    }

    @Test fun afterADeniedSwitchTheOneShotListensOnceAndAnUnrelatedPhraseSendsNothing() {
        signIn()
        tap("Voice assistant")
        tap("switch")
        // The wake switch's permission is denied and then granted for the one-shot command, which
        // must start listening without starting the wake service.
        answer(allow = false)
        tap("🎙 One-shot command")
        answer(allow = true)
        waitFor("Stop listening")
        runServices()
        assertTrue(services.isEmpty())
        hear("what is the weather")
        waitFor("Sorry, I didn't understand that.")
        settle()
        assertTrue(stub.panics.isEmpty())
    }

    @Test fun theWakeSwitchRunsTheListenerThatRaisesAPanicOnThePhrase() {
        signIn()
        tap("Voice assistant")
        tap("switch")
        answer(allow = true)
        waitFor("Active — a small notification")
        runServices()
        assertTrue(WakeWordService::class.java.name in services)
        hear("hi valretra")
        eventually { stub.panics.size == 1 }
        assertEquals("Wake phrase heard", stub.panics[0].getString("message"))
        tap("switch")
        runServices()
        // Turning the switch off must stop the listener, which is checked through
        // WakeWordService's static listening flag.
        assertFalse(WakeWordService.listening)
    }
}
