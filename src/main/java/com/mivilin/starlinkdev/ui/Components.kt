/*
 * Shared Compose building blocks for the app's screens: a dark color palette and theme, card and
 * label primitives, canvas renderers for a line chart and a circular SNR obstruction map, a
 * collapsible node tree, a confirm-then-run action button and text formatters. Everything draws
 * only from its parameters. The only state is remembered per call site: the open flag of each tree
 * row, and the dialog, busy and message flags of each action button. LocalCtl has no default, so
 * reading it throws unless an ancestor provides a controller first.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.ObstructionMap
import com.mivilin.starlinkdev.proto.Node

import kotlin.Result

import kotlinx.coroutines.launch

/* Thème sombre aux couleurs Starlink (cyan / teal / ambre sur bleu nuit). */
val Cyan = Color(0xFF4FC3F7)
val Teal = Color(0xFF80DEEA)
val Green = Color(0xFF5CE08A)
val Amber = Color(0xFFFFC857)
val Red = Color(0xFFFF6B6B)
val Bg = Color(0xFF0B0F17)
val Surf = Color(0xFF131A26)
val Surf2 = Color(0xFF1B2433)
val Muted = Color(0xFF8FA3BF)

@Composable
fun StarlinkTheme(content: @Composable () -> Unit) {
    // Builds the scheme from the palette constants: background and surface text share one light
    // color, Surf2 becomes surfaceVariant and Muted becomes onSurfaceVariant, so Material
    // components inherit the same colors the custom widgets use directly.
    MaterialTheme(
        colorScheme =
            darkColorScheme(
                primary = Cyan,
                onPrimary = Color.Black,
                secondary = Teal,
                tertiary = Amber,
                background = Bg,
                onBackground = Color(0xFFE6EDF7),
                surface = Surf,
                onSurface = Color(0xFFE6EDF7),
                surfaceVariant = Surf2,
                onSurfaceVariant = Muted,
                error = Red,
            ),
        content = content,
    )
}

/** Contrôleur partagé, fourni à la racine. */
val LocalCtl = staticCompositionLocalOf<StarlinkController> { error("controller absent") }

@Composable
fun Panel(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so a panel always spans the available
    // width whatever the caller passes.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Surf),
    ) {
        // The 8 dp spacing applies between the optional title and every child the content lambda
        // emits.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (title != null) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    color = Cyan,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            content()
        }
    }
}

@Composable
fun Stat(
    label: String,
    value: String,
    color: Color = Color.White,
    modifier: Modifier = Modifier,
    unit: String = "",
) {
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Text(label, color = Muted, style = MaterialTheme.typography.labelSmall)
        // Bottom alignment lines the smaller unit text up with the foot of the large value; the
        // extra bottom padding on the unit raises it slightly to compensate for the size
        // difference.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (unit.isNotEmpty()) {
                Text(" $unit", color = Muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 3.dp))
            }
        }
    }
}

@Composable
fun KV(k: String, v: String, valueColor: Color = Color.Unspecified) {
    // SpaceBetween pushes the value to the right edge; with Color.Unspecified the value falls back
    // to the ambient text color.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(k, color = Muted, style = MaterialTheme.typography.bodySmall)
        // The start padding keeps at least 12 dp between key and value when both are long and
        // wrap.
        Text(v, color = valueColor, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
fun Tag(text: String, color: Color) {
    // RoundedCornerShape(50) uses 50 percent corners, giving a pill whose fill is the text color
    // at 16 percent opacity.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun Dot(color: Color) {
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}

/** Mini-graphique linéaire multi-séries (axe Y auto). */
@Composable
fun Chart(
    series: List<Pair<List<Float>, Color>>, // (valeurs, couleur)
    modifier: Modifier = Modifier,
    height: Dp = 96.dp,
    unit: String = "",
) {
    // All series are flattened so they share one Y scale; the axis starts at zero rather than at
    // the smallest value.
    val all = series.flatMap { it.first }
    // An empty chart gives a max of 1, and an all-zero or negative one gives 0.001, so the
    // division below never divides by zero.
    val max = (all.maxOrNull() ?: 1f).coerceAtLeast(0.001f)
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0E1420)),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val gridColor = Color.White.copy(alpha = 0.07f)
            // Draws four horizontal lines, at 0, 1/3, 2/3 and the full height.
            for (i in 0..3) {
                val y = size.height * i / 3f
                drawLine(gridColor, Offset(0f, y), Offset(size.width, y))
            }
            series.forEach { (vals, color) ->
                if (vals.size < 2) return@forEach
                val path = Path()
                vals.forEachIndexed { i, v ->
                    val x = size.width * i / (vals.size - 1)
                    // The value is clamped to 0..max, inverted and scaled into the middle 92
                    // percent with a 4 percent margin top and bottom; with height 100, v = 2 and
                    // max = 4 gives 100 × 0.5 × 0.92 + 4 = 50.
                    val y = size.height * (1f - (v / max).coerceIn(0f, 1f)) * 0.92f + size.height * 0.04f
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color, style = Stroke(width = 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        // Shows the shared scale with three significant digits, for example a max of 123.456
        // prints "max 123".
        Text(
            "max %.3g %s".format(max, unit),
            color = Muted,
            fontSize = 10.sp,
            modifier = Modifier.padding(6.dp),
        )
    }
}

/**
 * Carte d'obstruction circulaire : cellules colorées selon le SNR mesuré,
 * avec trois couronnes et une croix centrale en surimpression.
 *  \- rouge = SNR bas ; ambre = limite ; vert = dégagé.
 *  \- sans mesure (valeur négative) : gris foncé.
 */
@Composable
fun ObstructionView(map: ObstructionMap, modifier: Modifier = Modifier) {
    // aspectRatio(1f) makes the canvas square and the circle clip hides the grid's corner cells
    // outside the sky disc.
    Canvas(
        modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .background(Color(0xFF0E1420)),
    ) {
        // If the SNR array is shorter than rows × cols, or a dimension is zero, no cells are drawn
        // and only the rings and cross appear.
        val hasData = map.rows > 0 && map.cols > 0 && map.snr.size >= map.rows * map.cols
        if (hasData) {
            // Cells stretch to fill the square, so a grid with more columns than rows gets
            // narrower cells.
            val cellW = size.width / map.cols
            val cellH = size.height / map.rows
            for (r in 0 until map.rows) {
                for (c in 0 until map.cols) {
                    // The array is row-major: with 10 columns, row 2 and column 3 read index 23.
                    val v = map.snr[r * map.cols + c]
                    // Thresholds are checked in order: a negative value means no measurement,
                    // below 0.20 is red, below 0.60 is amber, otherwise green whose opacity rises
                    // with SNR, for example v = 0.8 gives 0.55 + 0.36 = 0.91 and anything at or
                    // above 1 is opaque.
                    val color = when {
                        v < 0f -> Color(0xFF182030) // pas de mesure
                        v < 0.20f -> Red // obstrué
                        v < 0.60f -> Amber // limite
                        else -> Green.copy(alpha = 0.55f + 0.45f * v.coerceAtMost(1f)) // vue dégagée
                    }
                    // The extra 0.6 px per side overlaps neighbours so fractional cell sizes leave
                    // no hairline seams.
                    drawRect(
                        color,
                        topLeft = Offset(c * cellW, r * cellH),
                        size = Size(cellW + 0.6f, cellH + 0.6f),
                    )
                }
            }
        }
        // quadrillage : 3 couronnes + croix centrale
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius comes from the smaller side; the outer ring at 0.99 keeps its 1.5 px stroke
        // just inside the circular clip.
        val maxR = size.minDimension / 2f
        val gridColor = Color.White.copy(alpha = 0.18f)
        for (ring in listOf(0.33f, 0.66f, 0.99f)) {
            drawCircle(gridColor, radius = maxR * ring, style = Stroke(width = 1.5f))
        }
        drawLine(gridColor, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1.5f)
        drawLine(gridColor, Offset(0f, cy), Offset(size.width, cy), strokeWidth = 1.5f)
    }
}

/** Affichage récursif d'un arbre de nœuds : libellés teal, valeurs blanches. */
@Composable
fun NodeTree(nodes: List<Node>, depth: Int = 0) {
    // Each top-level node starts a recursive NodeRow chain at the given depth.
    nodes.forEach { NodeRow(it, depth) }
}

/**
 * Rows and their open children are emitted one after another into the caller's layout rather than
 * nested in their own column.
 */
@Composable
private fun NodeRow(n: Node, depth: Int) {
    // État replié/déplié propre à chaque nœud ; seul le premier niveau est ouvert au départ.
    var open by remember(n) { mutableStateOf(depth < 1) }
    // Leaves get no click handler, so tapping them does nothing.
    val hasChildren = n.children.isNotEmpty()
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = hasChildren) { open = !open }
            .padding(start = (depth * 12).dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A bullet marks a leaf, a down caret an open node and a right caret a closed one.
        val caret = when {
            !hasChildren -> "• "
            open -> "▾ "
            else -> "▸ "
        }
        Text(caret, color = Muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(n.label, color = Teal, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        if (n.value != null) {
            Text("  ${n.value}", color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
    // Only open nodes recurse, so closed subtrees cost nothing to compose.
    if (open) n.children.forEach { NodeRow(it, depth + 1) }
}

/** Texte brut d'un arbre de nœuds. */
fun nodesToText(nodes: List<Node>, depth: Int = 0): String =
    nodes.joinToString("\n") { n ->
        "  ".repeat(depth) + n.label + (if (n.value == null) "" else ": ${n.value}") +
            if (n.children.isNotEmpty()) "\n" + nodesToText(n.children, depth + 1) else ""
    }

/**
 * Bouton d'action sécurisé : un tap ouvre une boîte de dialogue de confirmation,
 * puis exécute [onRun] et affiche le résultat.
 */
@Composable
fun ActionButton(
    label: String,
    confirm: String,
    danger: Boolean = false,
    enabled: Boolean = true,
    onRun: suspend () -> Result<String>,
) {
    // asking shows the confirmation dialog, busy disables the button and swaps its label, and msg
    // keeps the last result until the next run.
    var asking by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so leaving the screen cancels a run still in
    // progress.
    val scope = rememberCoroutineScope()

    Column {
        Button(
            onClick = { asking = true },
            enabled = enabled && !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (danger) Red else Cyan,
                contentColor = Color.Black,
            ),
        ) { Text(if (busy) "Envoi…" else label) }
        // Only the success branch writes a message starting with the check mark, so that prefix
        // alone decides green or red.
        msg?.let {
            Text(
                it,
                color = if (it.startsWith("✓")) Green else Red,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }

    // Dismissing the dialog or pressing cancel only clears asking; onRun runs solely from the
    // confirm button.
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(label) },
            text = { Text(confirm) },
            confirmButton = {
                TextButton(onClick = {
                    asking = false
                    busy = true
                    msg = null
                    scope.launch {
                        onRun().fold(
                            onSuccess = { msg = "✓ Commande envoyée" },
                            onFailure = { msg = "⚠ ${it.message}" },
                        )
                        // busy is cleared after either outcome, which re-enables the button.
                        busy = false
                    }
                }) { Text("Confirmer", color = if (danger) Red else Cyan) }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text("Annuler") } },
        )
    }
}

/** Formatage d'un débit : sans décimale à partir de 100, sinon une décimale. */
fun fmtMbps(v: Double): String = if (v >= 100) "%.0f".format(v) else "%.1f".format(v)
/**
 * Seconds appear only under an hour: 90061 gives "1 j 1 h 1 min", 3725 gives "1 h 2 min" and 59
 * gives "0 min 59 s".
 */
fun fmtUptime(s: Long): String {
    val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60
    return when {
        d > 0 -> "$d j $h h $m min"
        h > 0 -> "$h h $m min"
        else -> "$m min ${s % 60} s"
    }
}
/** Taille en Mo → Mo / Go lisible. */
fun fmtMb(mb: Long): String = if (mb >= 1024) String.format("%.1f Go", mb / 1024.0) else "$mb Mo"
/**
 * IDs of up to 22 characters are kept whole; longer ones become the first 10 and last 8 characters
 * around an ellipsis, 19 characters in all.
 */
fun shortId(id: String): String = if (id.length <= 22) id else id.take(10) + "…" + id.takeLast(8)
