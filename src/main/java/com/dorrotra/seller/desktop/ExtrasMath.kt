/*
 * ExtrasMath holds stateless helpers for the extras: month keys, deciding when a monthly reminder
 * is due, building khata message text, and turning a phone and text into WhatsApp links. Dates,
 * amounts and phone numbers go through Hisaab.
 */
package com.dorrotra.seller.desktop

import java.net.URLEncoder
import java.time.YearMonth

object ExtrasMath {
    fun monthKey(ms: Long) = Hisaab.month(ms).toString()

    /** Due from the day before the reminder day this month, unless already done this month. */
    fun reminderDue(r: Reminder, now: Long): Boolean {
        // Reminders that are switched off are never due.
        if (!r.on) return false
        val today = Hisaab.date(now)
        // doneMonth is compared with the yyyy-MM text that YearMonth produces, so marking a
        // reminder done hides it only until the month changes.
        if (r.doneMonth == YearMonth.from(today).toString()) return false
        // The day is clamped to the month's length. Day 31 in a 30-day month is due from day 29,
        // day 10 is due from the 9th, and day 1 gives a threshold of 0, so it stays due all month
        // until marked done.
        return today.dayOfMonth >= minOf(r.day, today.lengthOfMonth()) - 1
    }

    /** Khata WhatsApp text (Urdu/English). */
    fun khataText(k: KhataEntry, shop: String, urdu: Boolean): String {
        val rs = Hisaab.rs(k.amount)
        val note = if (k.note.isNotBlank()) " (${k.note})" else ""
        val txt = when {
            // Only the exact kind "dena" gets the text about paying back. Any other kind,
            // including an unknown one, gets the reminder-to-pay text that carries the note.
            urdu && k.kind == "dena" ->
                "Assalam o Alaikum ${k.name}! Aap ke $rs main jald wapas kar dunga. Shukriya – $shop"
            urdu ->
                "Assalam o Alaikum ${k.name}! Yaad-dihani: aap ki taraf $rs baqi hain$note. " +
                    "Meharbani kar ke jald ada kar dein. Shukriya – $shop"
            k.kind == "dena" ->
                "Hello ${k.name}! I will return your $rs soon. Thank you – $shop"
            else ->
                "Hello ${k.name}! Reminder: $rs is still due$note. Please pay soon. Thank you – $shop"
        }
        // This tidies gaps left by blank fields. With a blank name, "Alaikum  !" first becomes
        // "Alaikum !" and then "Alaikum!".
        return txt.replace(Regex(" {2,}"), " ").replace(" !", "!")
    }

    /** WhatsApp "click to chat": wa.me link. */
    fun waUrl(phone: String, text: String): String {
        val num = Hisaab.waNumber(phone)
        // URLEncoder form-encodes spaces as "+", so those become %20. A literal "+" in the text is
        // already encoded as %2B and is not affected.
        val enc = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        return "https://wa.me/$num?text=$enc"
    }

    /** Deep link straight into the WhatsApp app. */
    fun waAppUrl(phone: String, text: String): String {
        val num = Hisaab.waNumber(phone)
        val enc = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        return "whatsapp://send?phone=$num&text=$enc"
    }
}
