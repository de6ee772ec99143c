package com.dorrotra.seller.desktop

import java.time.LocalDate
import java.time.YearMonth

/**
 * Local backup reminders. Two kinds:
 *  - MONTH: the first time you open the app in a new calendar month.
 *  - YEAR: from Dec 17 onward (and anytime in January), at most once a day.
 */
object BackupReminder {
    enum class Kind { NONE, MONTH, YEAR }

    fun due(today: LocalDate, lastMonthShown: String, lastYearShownDay: String): Kind {
        // The season runs from Dec 17 through Jan 31 and crosses the year boundary.
        val yearSeason = (today.monthValue == 12 && today.dayOfMonth >= 17) || today.monthValue == 1
        // YEAR takes priority over MONTH; compared against today's yyyy-MM-dd form.
        if (yearSeason && lastYearShownDay != today.toString()) return Kind.YEAR
        // Compared against the yyyy-MM form of YearMonth.
        if (lastMonthShown != YearMonth.from(today).toString()) return Kind.MONTH
        return Kind.NONE
    }

    /**
     * In January the reminder concerns the year just ended.
     */
    fun yearAtRisk(today: LocalDate): Int = if (today.monthValue == 1) today.year - 1 else today.year
}
