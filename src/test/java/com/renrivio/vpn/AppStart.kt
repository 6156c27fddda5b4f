package com.renrivio.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Plocal-servers -Dtest=AppStart`, see README): launches MainActivity in its
 * host, prints the texts on screen and writes target/screens/start.png. Not run by the test command (its name
 * matches none of Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fails if the restore label is still on screen after 20 s. No texts or screenshot are
     * produced in that case.
     */
    @Test fun start() {
        // Welcome first restores the device's profile from the panel; wait until that has ended.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("ВОССТАНАВЛИВАЕМ ПРОФИЛЬ").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        // Walks the unmerged tree depth-first, so texts print parent before children in tree
        // order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
        val view = compose.activity.window.decorView
        // Sized from the decor view. At the qualifiers above that is 411x891 dp at xxhdpi (3x), so
        // 1233x2673 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode is what makes this draw real pixels under Robolectric.
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, which under Maven is the module root.
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored.
        File("target/screens/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
