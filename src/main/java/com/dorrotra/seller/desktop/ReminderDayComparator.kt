/*
 * Orders reminders by day value, smallest day first.
 */
package com.dorrotra.seller.desktop

class ReminderDayComparator : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int = compareValues(a.day, b.day)
}
