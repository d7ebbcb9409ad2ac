/*
 * Checks that each public command reaches the frame page with the expected name and arguments, and
 * that replies come back to the callbacks. TestHost starts the SDK, idle() lets queued work run,
 * sent() and sentPlain() list what went out, and frame() feeds the SDK a message as if from the
 * page. The cases cover identity, error replies, debug text, surveys and messages, and closing and
 * starting again.
 */
package app.renlera.sdk

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    @Test
    fun identityCommandsAndGetIdentityAnsweredFromTheFrame() {
        TestHost.start()
        Renlera.setIdentity("visitor-2", hashMapOf("a" to 1))
        Renlera.setVisitorProperties(hashMapOf("b" to 2))
        var identity: HashMap<String, Any?>? = null
        Renlera.getIdentity { map, _ -> identity = map }
        TestHost.idle()
        // setVisitorProperties adds to the properties given by setIdentity instead of replacing
        // them, so both a and b come back.
        assertEquals(mapOf("id" to "visitor-2", "properties" to mapOf("a" to 1, "b" to 2)), identity)

        Renlera.resetIdentity()
        Renlera.getIdentity { map, _ -> identity = map }
        TestHost.idle()
        // After resetIdentity the id is null and the properties are empty.
        assertEquals(mapOf("id" to null, "properties" to emptyMap<String, Any>()), identity)
        assertEquals(listOf("identity", "identity.properties", "identity.get", "identity.reset", "identity.get"),
            TestHost.sent().map { it.name })
    }

    @Test
    fun errorAndNonObjectRepliesReachCallbacksAsExceptions() {
        TestHost.start()
        // With automatic answers off, each reply is fed by hand and matched to its request through
        // the cmd_id of the last command sent.
        stubs.FramePage.answering = false
        val errors = mutableListOf<String?>()
        Renlera.getIdentity { map, e -> assertNull(map); errors.add(e?.message) }
        TestHost.idle()
        TestHost.frame("""{"type":"command.return","cmd_id":"${TestHost.lastCmdId()}","error":"not allowed"}""")
        Renlera.getIdentity { map, e -> assertNull(map); errors.add(e?.message) }
        TestHost.idle()
        // A string response to getIdentity, which expects an object, becomes an error instead of a
        // map.
        TestHost.frame("""{"type":"command.return","cmd_id":"${TestHost.lastCmdId()}","response":"text"}""")
        Renlera.debug { text, e -> assertEquals("", text); errors.add(e?.message) }
        TestHost.idle()
        TestHost.frame("""{"type":"command.return","cmd_id":"${TestHost.lastCmdId()}","error":"no debug"}""")
        Renlera.debugTargeting { text, e -> assertEquals("", text); errors.add(e?.message) }
        TestHost.idle()
        // debugTargeting expects text, so an object response fails in the same way.
        TestHost.frame("""{"type":"command.return","cmd_id":"${TestHost.lastCmdId()}","response":{}}""")
        // On an error the map callbacks get null and the text callbacks get an empty string.
        assertEquals(listOf("not allowed", "Unexpected result type", "no debug", "Unexpected result type"), errors)
    }

    @Test
    fun debugRepliesReachCallbacksAndAreLogged() {
        TestHost.start()
        val texts = mutableListOf<String?>()
        Renlera.debug { text, _ -> texts.add(text) }
        Renlera.debugTargeting { text, _ -> texts.add(text) }
        TestHost.idle()
        assertTrue(texts[0]!!.startsWith("debug: channel=chan-1 visitor=visitor-1"))
        assertTrue(texts[1]!!.startsWith("targeting.debug: channel=chan-1"))
        // Only the targeting text is checked in the log under the Renlera tag.
        assertTrue(ShadowLog.getLogsForTag("Renlera").any { it.msg == texts[1] })
    }

    @Test
    fun groupsTrackingSurveysMessagesAndSessionReplay() {
        TestHost.start()
        Renlera.assignGroup("company", "acme", hashMapOf("size" to 10))
        Renlera.unassignGroup(name = "beta")
        Renlera.trackEvent("clicked")
        Renlera.trackScreen("home", hashMapOf("tab" to 2))
        val hook: (Any) -> Any? = { "shown" }
        // The function value in hooks is swapped for an id kept in the overlay's hooksRegistry,
        // while the string value passes through as is.
        Renlera.startSurvey("s1", false, hashMapOf("h" to "v"), false, hashMapOf("onShow" to hook, "version" to "2"), "fr", "d1")
        Renlera.startMessage("m1", language = "de")
        // A null survey id sends nothing, so only one survey.start with default options follows.
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification(null)
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification("s2")
        Renlera.closeSurvey("s1")
        Renlera.closeMessage()
        Renlera.sessionReplayStart()
        Renlera.sessionReplayStop()
        TestHost.idle()

        // Index 4 is survey.start, because the group assign and unassign, the event and the screen
        // come first.
        val survey = TestHost.sent()[4].args.getJSONObject(1)
        val hookId = survey.getJSONObject("hooks").getString("onShow")
        assertEquals(hook, Renlera.webView!!.hooksRegistry[hookId])
        // The defaults that startSurveyFromNotification fills in: both flags true and no hidden
        // fields.
        val surveyDefaults = mapOf("allow_multiple_responses" to true, "ignore_survey_status" to true, "hidden_fields" to null)
        assertEquals(listOf(
            "identity.group.assign" to listOf("company", "acme", mapOf("size" to 10)),
            "identity.group.unassign" to listOf(null, "beta", emptyMap<String, Any>()),
            "event.track" to listOf("clicked", emptyMap<String, Any>()),
            "event.screen" to listOf("home", mapOf("tab" to 2)),
            "survey.start" to listOf("s1", mapOf("allow_multiple_responses" to false, "ignore_survey_status" to false,
                "hidden_fields" to mapOf("h" to "v"), "language" to "fr", "distribution_id" to "d1",
                "hooks" to mapOf("onShow" to hookId, "version" to "2"))),
            "message.start" to listOf("m1", mapOf("allow_multiple_responses" to true, "ignore_message_status" to true,
                "hidden_fields" to null, "language" to "de")),
            "survey.start" to listOf("s2", surveyDefaults),
            "survey.close" to listOf("s1"),
            "message.close" to listOf(null),
            "session-replay.start" to emptyList<Any>(),
            "session-replay.stop" to emptyList<Any>()), TestHost.sentPlain())
    }

    @Test
    fun closeSdkHidesOverlayAndQueuesLaterCommandsUntilStartedAgain() {
        // Calling closeSdk before any start sends nothing, so the later list holds only one close.
        TestHost.reset()
        Renlera.closeSdk()
        val activity = TestHost.start().get()
        // Makes the overlay visible, so the close below has something to hide.
        TestHost.frame("""{"type":"iframe.update","visible":true,"hitbox":{"x":0,"y":0,"width":10,"height":10}}""", "f1")
        Renlera.closeSdk()
        Renlera.trackEvent("after-close")
        TestHost.idle()
        assertEquals(listOf("close"), TestHost.sent().map { it.name })
        assertEquals(View.GONE, Renlera.webView!!.visibility)
        assertFalse(Renlera.initialized)
        // The event tracked after closing waits in the queue instead of going out.
        assertEquals(1, Renlera.commandsQueue.size)

        Renlera.initSdk(activity, "chan-1")
        TestHost.idle()
        // drop(2) skips the init and client.internal of the first start; after the second init the
        // queued event is sent last.
        assertEquals(listOf("close", "init", "client.internal", "event.track"), TestHost.page().commandNames().drop(2))
    }
}
