/*
 * Builds the backup part of the app's UI, plus a premium badge and a privacy card.
 * BackupReminderDialog asks BackupReminder.due whether a reminder is owed, using marks saved in
 * Prefs. Closing the dialog writes those marks back, so the same reminder is not shown again.
 * BackupsCard loads the month files off the UI thread and reloads them when model.saved.token
 * changes. It saves one or all months into backupDir, and a shared busy flag blocks a second save
 * while one is running. monthText turns month keys into the labels used by both.
 */
package com.dorrotra.seller.desktop

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File
import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* Display a month file's period as a readable month/year, e.g. "July 2026". */
fun monthText(key: String): String =
  try {
    // YearMonth.parse expects the ISO form, so "2026-07" becomes "July 2026"; the month name is
    // always English, whatever the system locale.
    val ym = YearMonth.parse(key)
    "${ym.month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)} ${ym.year}"
  } catch (_: Throwable) {
    // A key that cannot be parsed is shown as it is, so one bad key doesn't break the list.
    key
  }

/* Folder for saved backup files: Downloads\FDS Backups, created if missing. */
internal val backupDir: File
  get() = File(Prefs.downloads, "FDS Backups").also { it.mkdirs() }

/*
 * Reminder dialog for saving backups. Closing it records the current month
 * (and, for a YEAR reminder, today's date) in Prefs; the confirm button
 * opens Settings.
 */
@Composable
fun BackupReminderDialog(model: AppModel) {
  // Remembered so the date stays fixed across recompositions; the same date is used to check for a
  // reminder and to record the marks.
  val today = remember { LocalDate.now(Hisaab.zone) }
  var kind by remember { mutableStateOf(BackupReminder.Kind.NONE) }
  // kind starts as NONE, so no dialog appears until this effect has read the stored marks and
  // asked BackupReminder.due.
  LaunchedEffect(Unit) {
    kind = BackupReminder.due(
      today,
      Prefs.mark("backup_month"),
      Prefs.mark("backup_year_day"),
    )
  }
  if (kind == BackupReminder.Kind.NONE) return

  // Used in the text, with year + 1 given as the January deadline.
  val year = BackupReminder.yearAtRisk(today)
  // For example, today 2026-08-03 gives 2026-08, minus one month is 2026-07, shown as "July 2026".
  val prev = monthText(YearMonth.from(today).minusMonths(1).toString())
  // Every way of leaving the dialog (dismiss, Later, Download now) comes through here. The month
  // mark is always written, e.g. "2026-08", but the year-day mark only for a YEAR reminder.
  fun close() {
    if (kind == BackupReminder.Kind.YEAR) {
      Prefs.setMark("backup_year_day", today.toString())
    }
    Prefs.setMark("backup_month", YearMonth.from(today).toString())
    // Setting kind to NONE takes the early return on the next recomposition, which removes the
    // dialog.
    kind = BackupReminder.Kind.NONE
  }

  AlertDialog(
    onDismissRequest = { close() },
    title = {
      Text(
        if (kind == BackupReminder.Kind.YEAR)
          tr("Download your $year backup", "Apna $year ka backup download karein")
        else tr("Save your monthly backup", "Apna mahana backup save karein"),
        fontWeight = FontWeight.Black,
      )
    },
    text = {
      Text(
        if (kind == BackupReminder.Kind.YEAR)
          tr(
            "The server keeps monthly backups for one year only. Your $year backups will be removed after 31 January ${year + 1}. If you have not saved them yet, download them now.",
            "Server mahana backup sirf ek saal rakhta hai. Aap ke $year ke backup 31 January ${year + 1} ke baad hata diye jayein ge. Agar abhi tak save nahi kiye to abhi download kar lein.",
          )
        else tr(
          "Download your $prev backup and keep it on your PC or phone. Old backups are removed from the server, so your own copy keeps your data safe.",
          "Apna $prev ka backup download karke apne PC ya phone mein rakh lein. Server se purane backup hata diye jate hain, is liye apni copy aap ka data mehfooz rakhti hai.",
        )
      )
    },
    confirmButton = {
      TextButton({ close(); model.page = Page.Settings }) {
        // This button first records the marks through close, then switches the page to Settings.
        Text(tr("Download now", "Abhi download karein"), fontWeight = FontWeight.Bold)
      }
    },
    dismissButton = {
      TextButton({ close() }) {
        Text(tr("Later", "Baad mein"))
      }
    },
    containerColor = panel,
  )
}

/* Lists the monthly backups and saves them to the backup folder. */
@Composable
fun BackupsCard(model: AppModel) {
  // Coroutines launched here are cancelled when the card leaves the composition.
  val scope = rememberCoroutineScope()
  // null means still loading; an empty list means either no backups or a failed load.
  var list by remember { mutableStateOf<List<MonthFile>?>(null) }
  var msg by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  // This text also works as a marker: the message colour compares msg against it.
  val failNet = tr("Couldn't reach the FDS server.", "FDS server tak pohanch nahi saki.")
  val savedIn = tr(
    "Saved in Downloads\\FDS Backups: ",
    "Downloads\\FDS Backups mein save: ",
  )

  // busy is set before launching, and both click handlers check it, so a second save cannot start
  // while one is running.
  fun save(files: List<MonthFile>) {
    busy = true
    scope.launch {
      // saveMonthFiles runs on the IO dispatcher and returns a count. If the count is above zero,
      // the message shows how many files were saved; otherwise it shows the network failure text.
      val n = withContext(Dispatchers.IO) { saveMonthFiles(files, model) }
      busy = false
      msg = if (n > 0) savedIn + n else failNet
      if (n > 0) {
        // Any failure to open the folder, such as Desktop being unsupported, is ignored; the saved
        // message is already set.
        runCatching { java.awt.Desktop.getDesktop().open(backupDir) }
      }
    }
  }

  // Runs again whenever model.saved.token changes, so the list is reloaded after new data is
  // saved.
  LaunchedEffect(model.saved.token) {
    list = withContext(Dispatchers.IO) { loadMonthFiles(model) }
    // A null result counts as a failure. It becomes an empty list, so the "no backup" hint appears
    // together with the red failure message.
    if (list == null) {
      list = emptyList()
      msg = failNet
    }
  }

  FdsCard {
    CardTitle(tr("Backups", "Backup"))
    Text(
      tr(
        "• Monthly backup: one file per month, kept for one year.\n" +
          "• Daily backup: the last 7 days.\n" +
          "• Last year's monthly backups are removed after 31 January.",
        "• Mahana backup: har mahine ki ek file, ek saal tak.\n" +
          "• Roz ka backup: aakhri 7 din.\n" +
          "• Pichle saal ke mahana backup 31 January ke baad hata diye jate hain.",
      ),
      fontSize = 14.sp,
    )
    Hint(
      tr(
        "Download your backups from time to time and keep your own copy. You are responsible for it.",
        "Apne backup waqt waqt par download karke apni copy rakhein. Yeh aap ki zimmedari hai.",
      )
    )
    // Copying to a local val lets the null and empty checks smart-cast; list is a delegated var.
    val l = list
    when {
      l == null -> Hint(tr("Loading…", "Load ho raha hai…"))
      l.isEmpty() -> Hint(tr("No monthly backup yet.", "Abhi koi mahana backup nahi."))
      else -> {
        GoldButton(
          if (busy) tr("Saving…", "Save ho raha hai…")
          else tr("Save all months", "Saare mahine save karein"),
        ) { if (!busy) save(l) }
        // Clicking a row saves only that month, through the same busy-guarded save.
        l.forEach { f ->
          Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(panel2)
              .clickable { if (!busy) save(listOf(f)) }
              .pointerHoverIcon(PointerIcon.Hand)
              .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f)) {
              Text(monthText(f.month), fontWeight = FontWeight.Bold)
              // Bytes are shown as KB with one decimal place, e.g. 2560 bytes becomes 2.5 KB.
              Hint(
                tr("updated ", "update ") + dayText(f.time) + " · " +
                  "%.1f KB".format(f.size / 1024f)
              )
            }
            Text("⬇", color = gold, fontWeight = FontWeight.Black)
          }
        }
      }
    }
    if (msg.isNotEmpty()) {
      // The message is red only when it is exactly the failure text; any saved message is green.
      Text(msg, color = if (msg == failNet) warnRed else okGreen, fontWeight = FontWeight.Bold)
    }
  }
}

/*
 * Premium plan badge: a green chip with a pulsing outline and text whose
 * alpha follows the same animation.
 */
@Composable
fun PremiumBadge() {
  val pulse = rememberInfiniteTransition()
  // glow moves between 0.35 and 1 over 1400 ms, then reverses, and repeats without end.
  val glow by pulse.animateFloat(
    initialValue = 0.35f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
  )
  Box(
    Modifier
      .padding(top = 4.dp)
      .clip(RoundedCornerShape(50))
      .background(Brush.horizontalGradient(listOf(Color(0xFF22C55E), Color(0xFF16A34A))))
      .border(2.dp, Color(0xFF86EFAC).copy(alpha = glow), RoundedCornerShape(50))
      .padding(horizontal = 10.dp, vertical = 3.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Text alpha is 0.75 + 0.25 × glow. At glow 0.35 it is about 0.84, and at glow 1 it is fully
    // opaque, so the text dims far less than the outline.
    Text(
      "★ PREMIUM",
      color = Color.White.copy(alpha = 0.75f + 0.25f * glow),
      fontSize = 11.sp,
      fontWeight = FontWeight.Black,
      letterSpacing = 1.sp,
    )
  }
}

/**
 * Shows a fixed card of privacy text, with no state or actions.
 */
@Composable
fun PrivacyCard() {
  FdsCard {
    CardTitle("🔒 " + tr("Privacy & confidentiality", "Privacy aur raazdaari"))
    Text(
      tr(
        "• Your writings, your sale prices and your buyers' records stay private on your device.\n" +
          "• The server keeps your business file to run the shop for you and never shows it to anyone else.",
        "• Aap ki tehreerein, faroakht ke daam aur khareedaron ki yaadداشتaen aap ke mobile par private rehti hain.\n" +
          "• Server aap ki hisab ki file sirf aap ka dukaan chalane ke liye rakhta hai, kisi aur ko nahi dikhata.",
      ),
      fontSize = 14.sp,
    )
  }
}
