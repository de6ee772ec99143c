/*
 * Shared look and small widgets for the desktop screens: a fixed dark palette and a Material theme
 * built from it, cards, buttons, chips, fields and a page layout, plus day formatting, link
 * opening and an extras saver. Labels go through tr, which reads LocalUrdu and falls back to Roman
 * Urdu when nothing provides it. Days use Hisaab.zone. rememberExtrasSaver updates the AppModel
 * snapshot at once, while a coroutine tied to the composition saves to the server.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// ─── Colours ───────────────────────────────────────────────────────────────
val bg = Color(0xFF0F1115)
/**
 * Opaque ARGB colours, read directly by the widgets below as well as through FdsTheme.
 */
val panel = Color(0xFF181B22)
val panel2 = Color(0xFF222631)
val gold = Color(0xFFE8B33C)
val warnRed = Color(0xFFEF5350)
val okGreen = Color(0xFF4CAF50)
val textMain = Color(0xFFECEFF4)
val muted = Color(0xFF9AA3B2)

/** true = Roman Urdu, false = English. */
val LocalUrdu = compositionLocalOf { true }

/**
 * The choice is made in composition, so e.g. tr("Today", "Aaj") gives "Aaj" unless LocalUrdu is
 * provided as false.
 */
@Composable
fun tr(en: String, ur: String): String = if (LocalUrdu.current) ur else en

@Composable
fun FdsTheme(content: @Composable () -> Unit) {
    // onPrimary is black so that text on gold buttons stays readable.
    MaterialTheme(colorScheme = darkColorScheme(primary = gold, onPrimary = Color.Black, background = bg,
        surface = panel, onSurface = textMain, onBackground = textMain, error = warnRed)) {
        CompositionLocalProvider(LocalContentColor provides textMain, content = content)
    }
}

/** A rounded panel; [glow] gives it a gold outline. */
@Composable
fun FdsCard(modifier: Modifier = Modifier, glow: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Order matters: clip first so the background follows the 16 dp corners, then the border on
    // the same shape, then padding so the content sits inside it. The border is always 1 dp,
    // panel2 when not glowing, so toggling glow never shifts the layout.
    Column(modifier.clip(shape).background(panel).border(1.dp, if (glow) gold else panel2, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
fun CardTitle(text: String) = Text(text, fontSize = 17.sp, fontWeight = FontWeight.Black, color = textMain)

@Composable
fun Hint(text: String, color: Color = muted) = Text(text, color = color, fontSize = 13.sp)

@Composable
fun GoldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color.Black,
        disabledContainerColor = panel2, disabledContentColor = muted)) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun GhostButton(text: String, color: Color = textMain, onClick: () -> Unit) {
    OutlinedButton(onClick, colors = ButtonDefaults.outlinedButtonColors(contentColor = color)) { Text(text) }
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A pill-shaped Text: RoundedCornerShape(50) rounds by half the height, and clickable comes
    // before padding so the padding area also reacts to clicks.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(if (selected) gold else panel2).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 6.dp), color = if (selected) Color.Black else textMain, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

/** One-line text field; [number] asks for a number keyboard. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
          number: Boolean = false, ph: String = "") {
    // The keyboard type is only a hint and does not filter input, so callers still parse the text.
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, placeholder = { Text(ph, color = muted) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = gold, focusedLabelColor = gold, cursorColor = gold))
}

@Composable
fun PageScaffold(title: String, sub: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.Black, color = textMain)
            Hint(sub)
        }
        content()
    }
}

/**
 * Locale.ENGLISH keeps month names in English whatever the system locale or LocalUrdu; the single
 * d gives "3 Aug" with no leading zero.
 */
private val dayFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/** A time as its day in store time, e.g. "3 Aug 2026". */
fun dayText(ms: Long): String = Hisaab.date(ms).format(dayFmt)

/** Steps a day back or forward; the next day stops at today. */
@Composable
fun DayPicker(day: LocalDate, onChange: (LocalDate) -> Unit) {
    // Today is taken in the store zone, not the machine's, so the forward stop matches the store's
    // calendar.
    val today = LocalDate.now(Hisaab.zone)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        GhostButton("◀") { onChange(day.minusDays(1)) }
        Text(day.format(dayFmt), fontWeight = FontWeight.Bold, color = textMain)
        // The forward button stays shown but does nothing once day is today or later.
        GhostButton("▶") { if (day < today) onChange(day.plusDays(1)) }
        // The shortcut chip appears only away from today and is drawn unselected.
        if (day != today) Chip(tr("Today", "Aaj"), false) { onChange(today) }
    }
}

/** Opens a link in the browser (or WhatsApp); ignored where the desktop can't. */
fun openUrl(url: String) {
    // Errors from parsing the URI or from the desktop browse call are caught and dropped, so the
    // caller gets no signal.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/**
 * Save function for the extras plus its last message. The snapshot shows the new extras at once;
 * the server save runs through [saveExtrasAndReport].
 */
@Composable
fun rememberExtrasSaver(data: Snapshot, model: AppModel): Pair<(ExtrasData) -> Unit, String> {
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf("") }
    // Both messages are resolved here because tr is composable and cannot run inside the returned
    // lambda or the coroutine.
    val ok = tr("Saved ✓", "Save ho gaya ✓")
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")
    return { next: ExtrasData ->
        model.data = (model.data ?: data).copy(extras = next)
        // saveExtrasAndReport gets the snapshot passed in, not the updated one, and writes its
        // result text into msg.
        scope.launch { saveExtrasAndReport(ok, fail, model, data, next, msg) }
        // Unit makes the lambda return Unit instead of the launched Job. msg.value is read in
        // composition, so each new message recomposes and yields a fresh pair.
        Unit
    } to msg.value
}
