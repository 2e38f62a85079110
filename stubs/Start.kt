/*
 * The start (Robolectric is the Android host here). Starts the stand-in sign-in server (its trial
 * begun -DtrialDaysAgo days ago, 0 unless given) and points Api at it, registers the stand-in inbox
 * filled from -Dsms=FILE, grants READ_SMS as the phone's user would, and runs MainActivity. It then
 * follows -Dsteps=FILE, read as it grows, a step a line: "click TEXT", "type LABEL=VALUE", "end".
 * After the start and after each step it prints the texts shown and saves target/screen.png.
 */
package ir.fennoria.smsledger

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") } ?: emptyList()) +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        repeat(10) { Thread.sleep(100); rule.waitForIdle() }
        println("---- screen ----\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        scenario.onActivity {
            val v = it.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            FileOutputStream("target/screen.png").use { o -> bmp.compress(Bitmap.CompressFormat.PNG, 100, o) }
        }
    }

    @Test fun start() {
        val server = SignInServer(System.currentTimeMillis() - (System.getProperty("trialDaysAgo") ?: "0").toLong() * DAY)
        System.setProperty("smsl.server", server.url)
        val inbox = Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
        System.getProperty("sms")?.let { inbox.load(File(it)) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show(scenario)
        val steps = System.getProperty("steps")?.let { File(it) }
        var done = 0
        while (steps != null) {
            val lines = if (steps.exists()) steps.readLines() else emptyList()
            if (done >= lines.size) { Thread.sleep(300); continue }
            val s = lines[done++].trim()
            if (s == "end") break
            println("> $s")
            runCatching {
                if (s.startsWith("click ")) rule.onNodeWithText(s.removePrefix("click ")).performClick()
                else if (s.startsWith("type ")) s.removePrefix("type ").split("=", limit = 2)
                    .let { (l, v) -> rule.onNodeWithText(l).performTextReplacement(v) }
            }.onFailure { println("step failed: ${it.message?.lineSequence()?.first()}") }
            show(scenario)
        }
        server.stop()
    }
}
