/*
 * Keeps the app's settings as JSON passed through Secure.protect in settings.json, and string
 * marks in a properties file, both in a folder under APPDATA or, failing that, the home directory.
 * load undoes save's steps in reverse, and any failure while reading or parsing gives a default
 * Saved. setMark reads the whole properties file, changes one key and writes it all back, so other
 * marks survive.
 */
package com.dorrotra.seller.desktop

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

// Everything persistent for the PC app, in Windows' roaming app-data folder.
object Prefs {
    /**
     * mkdirs runs once, when the object is first used, so later writes have a folder; its result
     * is not checked.
     */
    private val dir = File(System.getenv("APPDATA") ?: System.getProperty("user.home"),
        "FDS Seller Assistant").apply { mkdirs() }
    private val file = File(dir, "settings.json")
    private val marks = File(dir, "reminders.properties")

    data class Saved(
        val token: String = "",
        val shop: String = "",
        val urdu: Boolean = true,
        val langChosen: Boolean = false,  // first-run language question already answered
        val notIncome: Set<String> = Hisaab.DEFAULT_NOT_INCOME,
    )

    fun load(): Saved = runCatching {
        val j = JSONObject(String(Secure.unprotect(file.readBytes()), Charsets.UTF_8))
        val ni = j.optJSONArray("not_income")
        // A missing not_income array falls back to the default set, while a present but empty one
        // gives an empty set.
        val notIncome = if (ni != null) (0 until ni.length()).map { ni.optString(it) }.toSet()
            else Hisaab.DEFAULT_NOT_INCOME
        Saved(
            token = j.optString("token"), shop = j.optString("shop"),
            urdu = j.optBoolean("urdu", true), langChosen = j.optBoolean("lang_chosen", false),
            notIncome = notIncome,
        )
    }.getOrDefault(Saved())

    fun save(s: Saved) {
        val j = JSONObject().put("token", s.token).put("shop", s.shop).put("urdu", s.urdu)
            .put("lang_chosen", s.langChosen).put("not_income", JSONArray(s.notIncome.toList()))
        file.writeBytes(Secure.protect(j.toString().toByteArray(Charsets.UTF_8)))
    }

    // The user's Downloads folder, or the app folder when there is none.
    val downloads: File
        get() = File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory } ?: dir

    // Small key/value marks kept in reminders.properties; missing or unreadable gives "".
    fun mark(key: String): String = runCatching {
        val p = Properties(); FileInputStream(marks).use { p.load(it) }
        p.getProperty(key, "")
    }.getOrDefault("")

    fun setMark(key: String, value: String) {
        val p = Properties()
        // A missing or unreadable file starts from empty properties, so the first call creates the
        // file holding one key.
        runCatching { FileInputStream(marks).use { p.load(it) } }
        p.setProperty(key, value)
        runCatching { FileOutputStream(marks).use { p.store(it, "FDS reminders") } }
    }
}
