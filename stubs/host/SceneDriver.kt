// Host test harness (not app code): the screen driver. It renders Compose content with desktop
// Compose's CanvasLayersComposeScene on the calling thread (Robolectric's main thread), finds
// semantics nodes by text, clicks / types / slides through their semantics actions and saves PNGs.
package host

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformRootForTest
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/**
 * Drives a Compose UI headlessly on the calling thread (under Robolectric: its main thread, which is
 * also Dispatchers.Main via kotlinx-coroutines-android). No AWT/EDT is involved, and desktop Compose's
 * ui-test API (which deadlocks under Robolectric) is not used.
 *
 * Time: each frame advances the scene's animation clock by 16 ms and idles Robolectric's main looper by
 * the same 16 ms of its clock first, so main-looper posts (snapshot notifications, Dispatchers.Main
 * continuations, the app's controller posting results) run before every frame.
 *
 * Nodes come from the merged semantics tree (what a user or TalkBack sees: a Button's label is on the
 * Button node), topmost layer (dialog, popup) first.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class SceneDriver(
    val width: Int = 1080,
    val height: Int = 2340,
    val density: Float = 2.625f,
    /**
     * Context of the composition's effects (rememberCoroutineScope, LaunchedEffect). The reference's
     * Dispatchers.Unconfined: they start on the main thread and their delay()s run in real time (so
     * polling loops keep pace with the stand-in servers), resuming on the thread that woke them.
     */
    coroutineContext: CoroutineContext = Dispatchers.Unconfined,
    content: @Composable () -> Unit,
) : AutoCloseable {
    private val roots = LinkedHashSet<PlatformRootForTest>()
    // As ImageComposeScene does: a focused window of the scene's size (dialogs and popups size their
    // layers from containerSize; PlatformContext.Empty reports zero).
    private val windowInfo = object : WindowInfo {
        override val isWindowFocused: Boolean get() = true
        override val containerSize: IntSize get() = IntSize(width, height)
    }
    private val platformContext = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo get() = this@SceneDriver.windowInfo
        override val rootForTestListener = object : PlatformContext.RootForTestListener {
            override fun onRootForTestCreated(root: PlatformRootForTest) { roots += root }
            override fun onRootForTestDisposed(root: PlatformRootForTest) { roots -= root }
        }
    }
    private val scene = CanvasLayersComposeScene(
        density = Density(density),
        size = IntSize(width, height),
        coroutineContext = coroutineContext,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext get() = this@SceneDriver.platformContext
        },
    )
    private val surface = Surface.makeRasterN32Premul(width, height)
    private var nanos = 0L
    private var last: Image? = null

    init {
        scene.setContent(content)
        renderFrame(0)
        settle()
    }

    // ---- frames ------------------------------------------------------------------------------

    /** Idles the main looper ([advanceMs] of its clock, 0 = only what is due now), then draws one frame. */
    private fun renderFrame(advanceMs: Long) {
        // Compose's GlobalSnapshotManager (see ShadowGlobalSnapshotManager) and every Dispatchers.Main
        // continuation are posted to the Android main Looper; Robolectric runs them only when idled.
        val looper = shadowOf(Looper.getMainLooper())
        if (advanceMs > 0) looper.idleFor(Duration.ofMillis(advanceMs)) else looper.idle()
        surface.canvas.clear(0xFFFFFFFF.toInt())
        scene.render(surface.canvas.asComposeCanvas(), nanos)
        last?.close()
        last = surface.makeImageSnapshot()
    }

    /** Renders frames 16 ms apart until nothing is invalid (or [maxMillis] of virtual time passed). */
    fun settle(maxMillis: Long = 3_000): SceneDriver {
        var elapsed = 0L
        do {
            nanos += FRAME_NANOS
            elapsed += 16
            renderFrame(16)
        } while (scene.hasInvalidations() && elapsed < maxMillis)
        return this
    }

    /**
     * Settles repeatedly (sleeping 50 ms of real time between rounds) until [cond] holds, for at most
     * [timeoutMs] of real time; then throws AssertionError with the texts on screen. For results that
     * arrive from other threads (the controller's Dispatchers.Default/IO work, the network).
     */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): SceneDriver {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            // Short rounds, so an endless animation (spinner) does not make each round cost 3 s of frames.
            settle(250)
            if (cond()) return settle()
            if (System.nanoTime() > deadline) {
                throw AssertionError("condition not met within $timeoutMs ms; on screen: ${texts()}")
            }
            Thread.sleep(50)
        }
    }

    /** Waits until a node shows [text] (Text or ContentDescription equal to it). */
    fun waitText(text: String, timeoutMs: Long = 10_000): SceneDriver = waitFor(timeoutMs) { exists(text) }

    /** Waits until some text contains [part]. */
    fun waitTextContaining(part: String, timeoutMs: Long = 10_000): SceneDriver =
        waitFor(timeoutMs) { textsContaining(part).isNotEmpty() }

    // ---- queries -----------------------------------------------------------------------------

    /** Every node of the merged semantics trees, topmost layer (dialogs, popups) first. */
    fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.toList().asReversed().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    private fun SemanticsNode.descriptions(): List<String> =
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.editable(): String? =
        config.getOrNull(SemanticsProperties.EditableText)?.text

    /** All Text values (off-screen parts of scrolled columns included). */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun textsContaining(part: String): List<String> = texts().filter { part in it }

    /** True if a node's Text or ContentDescription equals [text]. */
    fun exists(text: String): Boolean = nodes().any { text in it.texts() || text in it.descriptions() }

    fun existsContaining(part: String): Boolean = textsContaining(part).isNotEmpty()

    /** The current content (EditableText) of the text field labelled [label]. */
    fun value(label: String): String {
        val node = find("text field '$label'") { label in it.texts() || it.editable() == label }
        return generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.editable() }
            ?: throw AssertionError("'$label' is not in a text field; on screen: ${texts()}")
    }

    /** Node whose Text or ContentDescription equals [text] (scrolls lazy lists to find it). */
    fun findByText(text: String): SemanticsNode =
        find("text '$text'") { text in it.texts() || text in it.descriptions() }

    /** First node with a Text or ContentDescription containing [part]. */
    fun findContaining(part: String): SemanticsNode =
        find("text containing '$part'") { n -> n.texts().any { part in it } || n.descriptions().any { part in it } }

    /** True if the clickable that [click] would use for [text] is enabled. */
    fun isEnabled(text: String): Boolean =
        SemanticsProperties.Disabled !in clickTarget(findByText(text), text).config

    // ---- actions -----------------------------------------------------------------------------

    /**
     * Clicks [text] (a Text or ContentDescription equal to it) through the OnClick semantics action of
     * the node or its nearest ancestor; a label beside a Switch / RadioButton / Checkbox in the same
     * row clicks that control. Works off screen (scrolled columns). Fails on a disabled target.
     */
    fun click(text: String): SceneDriver = clickNode(findByText(text), text)

    /** Like [click], for the first text containing [part]. */
    fun clickContains(part: String): SceneDriver = clickNode(findContaining(part), part)

    private fun clickNode(node: SemanticsNode, what: String): SceneDriver {
        val target = clickTarget(node, what)
        if (SemanticsProperties.Disabled in target.config) {
            throw AssertionError("'$what' is disabled; on screen: ${texts()}")
        }
        val action = target.config[SemanticsActions.OnClick].action
            ?: throw AssertionError("'$what': OnClick without action")
        action()
        return settle()
    }

    private fun clickTarget(node: SemanticsNode, what: String): SemanticsNode =
        generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: sameRowClickable(node)
            ?: throw AssertionError("nothing clickable at '$what'; on screen: ${texts()}")

    /** A clickable control in the same row as a label (Text + Switch, RadioButton + Text). */
    private fun sameRowClickable(label: SemanticsNode): SemanticsNode? {
        val parent = label.parent ?: return null
        val box = label.unclippedBounds()
        val cy = box.center.y
        val candidates = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            if (n.id != label.id && SemanticsActions.OnClick in n.config) {
                val b = n.unclippedBounds()
                if (cy >= b.top && cy <= b.bottom && b.height <= box.height * 4 + 96 * density) candidates += n
            }
            n.children.forEach(::walk)
        }
        parent.children.forEach(::walk)
        return candidates.minByOrNull { abs(it.unclippedBounds().center.x - box.center.x) }
    }

    private fun SemanticsNode.unclippedBounds(): Rect = Rect(positionInRoot, size.toSize())

    /**
     * Clicks at the centre of [text]'s on-screen bounds with pointer events (the reference's way); the
     * node must be visible (see [scrollTo]).
     */
    fun tap(text: String): SceneDriver {
        val bounds = findByText(text).boundsInRoot
        if (bounds.isEmpty) throw AssertionError("'$text' is off screen (use click or scrollTo first)")
        val c = bounds.center
        scene.sendPointerEvent(PointerEventType.Enter, c)
        scene.sendPointerEvent(PointerEventType.Press, c)
        scene.sendPointerEvent(PointerEventType.Release, c)
        return settle()
    }

    /**
     * Replaces the content of the text field whose label is [label] (or whose current content is
     * [label]) with [value], through its SetText semantics action.
     */
    fun type(label: String, value: String): SceneDriver {
        val node = find("text field '$label'") { label in it.texts() || it.editable() == label }
        val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
            ?: throw AssertionError("'$label' is not in an editable text field; on screen: ${texts()}")
        val action = target.config[SemanticsActions.SetText].action
            ?: throw AssertionError("'$label': SetText without action")
        if (action(AnnotatedString(value)) != true) {
            throw AssertionError("text field '$label' refused the text (disabled or read-only?)")
        }
        return settle()
    }

    /** Sets the [index]-th slider (nodes having SetProgress, in tree order) to [value]. */
    fun setProgress(index: Int, value: Float): SceneDriver {
        val sliders = nodes().filter { SemanticsActions.SetProgress in it.config }
        val node = sliders.getOrNull(index)
            ?: throw AssertionError("no slider #$index (${sliders.size} on screen); texts: ${texts()}")
        val action = node.config[SemanticsActions.SetProgress].action
            ?: throw AssertionError("slider #$index: SetProgress without action")
        action(value)
        return settle()
    }

    /**
     * Brings [text] into view: finds it (scrolling lazy lists if needed), then scrolls its nearest
     * vertical scroller so the node is inside the viewport (for screenshots; clicks do not need it).
     */
    fun scrollTo(text: String): SceneDriver {
        val match: (SemanticsNode) -> Boolean = { text in it.texts() || text in it.descriptions() }
        val node = nodes().firstOrNull(match) ?: scrollSearch(match)
            ?: throw AssertionError("no node with text '$text'; on screen: ${texts()}")
        // Bring it into the viewport of its scrolling ancestors (no-op if already visible).
        val b = node.unclippedBounds()
        if (b.top < 0f || b.bottom > height) {
            generateSequence(node.parent) { it.parent }
                .firstOrNull { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
                ?.let { s ->
                    val sb = s.boundsInRoot
                    val dy = if (b.top < sb.top) b.top - sb.top else b.bottom - sb.bottom
                    s.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
                    settle()
                }
        }
        return this
    }

    private fun find(what: String, match: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().firstOrNull(match) ?: scrollSearch(match)
            ?: throw AssertionError("no node with $what; on screen: ${texts()}")

    /**
     * Lazy lists compose only what is visible: scroll each vertical lazy list (a node with ScrollToIndex)
     * down, then up, a screen at a time, looking for a match. Only used when a node is not found
     * directly; plain verticalScroll columns hold all their children already and are left alone.
     */
    private fun scrollSearch(match: (SemanticsNode) -> Boolean): SemanticsNode? {
        val scrollers = nodes().filter {
            SemanticsActions.ScrollBy in it.config && SemanticsActions.ScrollToIndex in it.config &&
                SemanticsProperties.VerticalScrollAxisRange in it.config
        }.map { it.id }
        for (id in scrollers) {
            for (direction in listOf(1f, -1f)) {
                var steps = 0
                while (steps++ < 100) {
                    val s = nodes().firstOrNull { it.id == id } ?: break
                    val before = s.config[SemanticsProperties.VerticalScrollAxisRange].value()
                    val step = direction * s.boundsInRoot.height.coerceAtLeast(100f) * 0.8f
                    s.config[SemanticsActions.ScrollBy].action?.invoke(0f, step)
                    settle()
                    nodes().firstOrNull(match)?.let { return it }
                    val after = nodes().firstOrNull { it.id == id }
                        ?.config?.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value()
                    if (after == null || after == before) break // reached the end
                }
            }
        }
        return null
    }

    // ---- output ------------------------------------------------------------------------------

    /** Draws the current state and writes it as PNG (parent folders created). */
    fun savePng(file: File): File {
        renderFrame(0)
        file.absoluteFile.parentFile?.mkdirs()
        file.writeBytes(last!!.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        return file
    }

    /** One line a node: indentation, texts, content description, editable text, actions. For debugging. */
    fun dump(): String = buildString {
        fun walk(n: SemanticsNode, depth: Int) {
            append("  ".repeat(depth)).append('#').append(n.id)
            n.texts().takeIf { it.isNotEmpty() }?.let { append(" text=").append(it) }
            n.descriptions().takeIf { it.isNotEmpty() }?.let { append(" desc=").append(it) }
            n.editable()?.let { append(" editable='").append(it).append('\'') }
            val acts = n.config.filter { it.key.name.startsWith("On") || it.key.name in ACTIONS }.map { it.key.name }
            if (acts.isNotEmpty()) append(" actions=").append(acts)
            if (SemanticsProperties.Disabled in n.config) append(" disabled")
            append('\n')
            n.children.forEach { walk(it, depth + 1) }
        }
        roots.toList().asReversed().forEach { walk(it.semanticsOwner.rootSemanticsNode, 0) }
    }

    override fun close() {
        scene.close()
        last?.close()
        surface.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        const val FRAME_NANOS = 16_000_000L
        val ACTIONS = setOf("SetText", "SetProgress", "ScrollBy", "ScrollToIndex")
    }
}
