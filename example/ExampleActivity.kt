/*
 * A host screen that builds a text line and a feedback button in code, starts the SDK with a
 * channel, a visitor id and two visitor properties, then records the home screen. Each tap on the
 * button tracks an event, starts a survey with one hidden field, and prints what the identity and
 * debug requests hand back.
 */
package app.renlera.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.renlera.sdk.Renlera

/** A host app's screen: it starts the SDK, and its button tracks a tap and opens a survey. */
class ExampleActivity : Activity() {
    /**
     * Not private, so the launcher can click it once the activity is set up.
     */
    lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply {
            text = "Give feedback"
            setOnClickListener { onFeedback() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Welcome to the example shop" })
            addView(button)
        })

        Renlera.initSdk(this, "example-channel", "visitor-42", hashMapOf("plan" to "pro", "seats" to 3))
        Renlera.trackScreen("home")
    }

    private fun onFeedback() {
        Renlera.trackEvent("feedback_clicked", hashMapOf("screen" to "home"))
        Renlera.startSurvey("welcome-survey", hiddenFields = hashMapOf("source" to "example"))
        Renlera.getIdentity { identity, error -> println("getIdentity callback: $identity ${error ?: ""}") }
        Renlera.debug { text, error -> println("debug callback: $text ${error ?: ""}") }
    }
}
