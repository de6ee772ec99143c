/*
 * Holds the desktop app's Compose UI pieces as lambda values. mainWindow opens the single main
 * window and passes it windowContent. windowContent sets the window's minimum size, keeps one
 * AppModel, exposes its saved Urdu flag through LocalUrdu and draws App inside FdsTheme. The
 * remaining lambdas are fragments for a language picker.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension

/**
 * Every member is a val holding a composable lambda, so callers invoke these values instead of
 * calling functions.
 */
internal object MainComposables {
    // Main window content: one AppModel per window, language and theme provided around the app
    val windowContent: @Composable FrameWindowScope.() -> Unit = {
        window.minimumSize = Dimension(980, 640)
        val model = remember { AppModel() }
        CompositionLocalProvider(LocalUrdu provides model.saved.urdu) {
            FdsTheme {
                App(model)
            }
        }
    }

    /**
     * The window opens at 1280 by 820 dp, above the 980 by 640 minimum that windowContent sets.
     * Closing it exits the whole application.
     */
    val mainWindow: @Composable ApplicationScope.() -> Unit = {
        val windowState = rememberWindowState(size = DpSize(1280.dp, 820.dp))
        Window(
            onCloseRequest = ::exitApplication,
            title = "FDS Business & Salary Manager",
            state = windowState,
            icon = painterResource("fds-seller-icon.png"),
            content = windowContent
        )
    }

    /**
     * Shows the same resource used as the window icon at 110 dp with 26 dp rounded corners, with
     * no content description.
     */
    val languageIcon: @Composable () -> Unit = {
        Image(
            painterResource("fds-seller-icon.png"),
            null,
            Modifier.size(110.dp).clip(RoundedCornerShape(26.dp))
        )
    }

    val languageTitle: @Composable () -> Unit = {
        Text(
            "Choose your language  \u00b7  Apni zabaan chunein",
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
    }

    /**
     * The ColumnScope receiver means this must be invoked inside a Column; the gold code sits
     * above the language name and hint.
     */
    val englishChoice: @Composable ColumnScope.() -> Unit = {
        Text("EN", color = gold, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Text("English", fontSize = 24.sp, fontWeight = FontWeight.Black)
        Hint("All screens in English")
    }

    val urduChoice: @Composable ColumnScope.() -> Unit = {
        Text("UR", color = gold, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Text("Roman Urdu", fontSize = 24.sp, fontWeight = FontWeight.Black)
        Hint("Saari screens Roman Urdu mein")
    }

    /**
     * Shows the same bilingual hint whichever language is chosen.
     */
    val changeLaterHint: @Composable () -> Unit = {
        Hint("You can change it later in Settings \u00b7 Baad mein Settings se badal sakte hain")
    }

    /**
     * A no-op composable for slots that should draw nothing.
     */
    val empty: @Composable () -> Unit = {}
}
