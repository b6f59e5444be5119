/*
 * Pairs a Calendar time with a category, a once flag and an AlarmItem, and orders and compares
 * alarms by time alone, so sorting a list of them sorts by firing time.
 */
package app.alarm;

import java.util.Calendar;

public class CalendarAlarm implements Comparable {
    public Calendar calendar;
    public String category;
    public boolean once;
    public AlarmItem info;

    @Override
    public int compareTo(Object inputAlarm) {
        // Comparable is used raw, so passing anything other than a CalendarAlarm throws
        // ClassCastException.
        final CalendarAlarm calAlarm = (CalendarAlarm)inputAlarm;
        return this.calendar.compareTo(calAlarm.calendar);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof CalendarAlarm)) return false;

        CalendarAlarm other = (CalendarAlarm)o;
        // Category, once and info are ignored, so two alarms at the same instant count as equal.
        return this.calendar.equals(other.calendar);
    }

    @Override
    public int hashCode() {
        return this.calendar.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarAlarm{" +
                "calendar=" + String.format("%tc%n", this.calendar) +
                ", category='" + this.category + '\'' +
                ",once=" + this.once +
                '}';
    }
}
