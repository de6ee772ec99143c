/*
 * Decides which screen fills the window, and hosts the main shell of pages. App checks in a fixed
 * order whether a language was picked, whether the PIN gate was passed, whether the phone link
 * exists and whether the shop is locked. Only when all of these pass does it show Shell. Shell
 * loads data once on entry, draws a sidebar with every Page entry plus a refresh button, and shows
 * the page held in model.page using the current Snapshot. LinkScreen and LockedScreen run their
 * work in coroutines launched from a remembered scope, and pass state holders so the helpers they
 * call can update the screen.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The whole window: language, PIN, link, lock, then the pages. */
@Composable
fun App(model: AppModel) {
    // The gate starts open when no PIN is set, so the PIN screen is skipped. It is remembered
    // without a key, so once opened it stays open for as long as App stays in composition.
    var open by remember { mutableStateOf(!PinLock.isSet()) }
    Box(Modifier.fillMaxSize().background(bg)) {
        // Branch order sets the priority: language, then PIN, then link, then lock. A linked shop
        // that is locked still shows the PIN screen first if a PIN is set.
        when {
            !model.saved.langChosen -> LanguageScreen(model)
            // PinScreen's callback is the only place where the gate is opened.
            !open -> PinScreen { open = true }
            !model.linked -> LinkScreen(model)
            // Any non-null locked value shows the locked screen, including a blank one.
            model.locked != null -> LockedScreen(model)
            else -> Shell(model)
        }
    }
}

@Composable
private fun LanguageScreen(model: AppModel) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        MainComposables.languageIcon()
        MainComposables.languageTitle()
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Each pair holds the flag given to setUrdu and the card content: false picks the
            // English card and true the Urdu one. The same flag is also passed as FdsCard's second
            // argument.
            listOf(false to MainComposables.englishChoice, true to MainComposables.urduChoice).forEach { (urdu, card) ->
                FdsCard(Modifier.width(260.dp).clip(RoundedCornerShape(16.dp)).clickable { model.setUrdu(urdu) }, urdu) { card() }
            }
        }
        MainComposables.changeLaterHint()
    }
}

@Composable
private fun LinkScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The three messages are resolved here during composition and handed to linkAttempt as plain
    // strings, because linkAttempt runs inside a launched coroutine.
    val lockedMsg = tr("This shop is locked. Contact the seller.", "Yeh dukaan band hai. Seller se rabta karein.")
    val net = tr("No internet. Try again.", "Internet nahi hai. Dobara koshish karein.")
    val wrong = tr("Wrong or old code. Make a new one on the phone.", "Ghalat ya purana code. Phone par naya code banayein.")
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        FdsCard(Modifier.width(440.dp), true) {
            CardTitle(tr("Link with your phone", "Phone se jorein"))
            Hint(tr("On the phone open Settings → PC link and type the code here.", "Phone par Settings → PC link kholein aur code yahan likhein."))
            // Input is trimmed and cut to 20 characters. Every edit clears the last error, so an
            // old error does not stay over new input.
            Field(code.value, { code.value = it.trim().take(20); err.value = "" }, tr("Link code", "Link code"), Modifier.fillMaxWidth())
            // The button stays disabled for a blank code or while an attempt is running, which
            // blocks a second launch.
            GoldButton(if (busy.value) tr("Linking…", "Jor rahe hain…") else tr("Link", "Jorein"),
                enabled = code.value.isNotBlank() && !busy.value) {
                // busy is set before the launch, so the button disables on this very click.
                // linkAttempt is given busy, and nothing on this screen resets it.
                busy.value = true
                scope.launch { linkAttempt(model, lockedMsg, net, wrong, code, err, busy) }
            }
            if (err.value.isNotEmpty()) Text(err.value, color = warnRed, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LockedScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        FdsCard(Modifier.width(440.dp), true) {
            CardTitle(tr("Your shop is locked", "Aap ki dukaan band hai"))
            Hint(tr("Renew the plan to open it again. Contact:", "Dobara kholne ke liye plan renew karein. Rabta:"))
            // orEmpty and ifBlank together print "—" for both a null and a blank contact text.
            Text(model.locked.orEmpty().ifBlank { "—" }, color = gold, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while model.loading is true, so repeated clicks cannot start
                // overlapping refreshes.
                GoldButton(tr("Try again", "Dobara check karein"), enabled = !model.loading) { scope.launch { refreshModel(model) } }
                GhostButton(tr("Unlink", "Alag karein"), warnRed) { model.unlink() }
            }
        }
    }
}

/**
 * Gives the sidebar label for each Page. The when covers every entry, so adding a Page entry will
 * not compile until a label is added here.
 */
@Composable
fun pageName(p: Page): String = when (p) {
    Page.Dashboard -> tr("Dashboard", "Dashboard")
    Page.Sales -> tr("Sales", "Sales")
    Page.Expenses -> tr("Expenses", "Kharche")
    Page.Products -> tr("Products", "Products")
    Page.Customers -> tr("Customers", "Customers")
    Page.Renewals -> tr("Renewals", "Renewals")
    Page.Budget -> tr("Salary manager", "Tankhwah manager")
    Page.Khata -> tr("Khata", "Khata")
    Page.Reminders -> tr("Reminders", "Yaad-dihani")
    Page.Committee -> tr("Committee", "Committee")
    Page.Staff -> tr("Staff", "Staff")
    Page.Closing -> tr("Closing", "Closing")
    Page.Settings -> tr("Settings", "Settings")
}

@Composable
private fun Shell(model: AppModel) {
    val scope = rememberCoroutineScope()
    // Runs refreshModel once each time Shell enters composition, for example when the lock screen
    // gives way to the shell again. The Unit key keeps it from rerunning on recomposition.
    LaunchedEffect(Unit) { refreshModel(model) }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(210.dp).fillMaxHeight().background(panel).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Falls back to "FDS" when the shop name is blank.
            Text(model.saved.shop.ifBlank { "FDS" }, fontSize = 18.sp, fontWeight = FontWeight.Black, color = gold,
                modifier = Modifier.padding(8.dp))
            // Sidebar order follows the declaration order of Page.entries. The selected entry is
            // drawn on gold with black bold text.
            Page.entries.forEach { p ->
                val on = model.page == p
                Text(pageName(p), Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (on) gold else Color.Transparent)
                    .clickable { model.page = p }.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (on) Color.Black else textMain, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
            }
            GhostButton(if (model.loading) tr("Loading…", "Load ho raha hai…") else "⟳ " + tr("Refresh", "Refresh")) {
                // The loading check is repeated inside the click, so a click made while loading
                // launches nothing.
                if (!model.loading) scope.launch { refreshModel(model) }
            }
            // Only the exact error value "network" shows this note, and the page keeps showing
            // whatever model.data already holds.
            if (model.error == "network") Hint(tr("No internet. Showing the last data.", "Internet nahi. Pichla data dikh raha hai."), warnRed)
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val d = model.data
            // With no Snapshot yet, the "network" error shows a hint to press Refresh, and any
            // other state shows a loading hint.
            if (d == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Hint(if (model.error == "network") tr("Couldn't reach the server. Press Refresh.", "Server tak pohanch nahi saki. Refresh dabayein.")
                    else tr("Loading…", "Load ho raha hai…"))
            } else when (model.page) {
                Page.Dashboard -> DashboardPage(d)
                Page.Sales -> SalesPage(d, model)
                Page.Expenses -> ExpensesPage(d, model)
                Page.Products -> ProductsPage(d)
                Page.Customers -> CustomersPage(d)
                Page.Renewals -> RenewalsPage(d, model)
                Page.Budget -> BudgetPage(d, model)
                Page.Khata -> KhataPage(d, model)
                Page.Reminders -> RemindersPage(d, model)
                Page.Committee -> CommitteePage(d, model)
                Page.Staff -> StaffPage(d, model)
                Page.Closing -> ClosingPage(d, model)
                Page.Settings -> SettingsPage(d, model)
            }
        }
    }
    // Composed after the Row inside Shell, so these dialogs appear only once every gate in App has
    // passed.
    BackupReminderDialog(model)
    UpdatePopup()
}
