package com.quatatro.ptt

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.quatatro.ptt.testing.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, with Robolectric as its host: starts the replacement server,
 * points the app at it, launches MainActivity and writes what the first screen shows to
 * target/app-start/ (first-screen.txt and first-screen.png). Run it with
 * `mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test
    fun start() = StubServer().use {
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val out = File("target/app-start").apply { mkdirs() }
        File(out, "first-screen.txt").writeText(texts(composeRoot(decor)!!.semanticsOwner.unmergedRootSemanticsNode).joinToString("\n") + "\n")
        val image = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(image))
        File(out, "first-screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen (target/app-start/first-screen.txt, .png):\n" + File(out, "first-screen.txt").readText())
    }

    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
