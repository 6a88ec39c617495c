/*
 * Turns slot timestamps given in seconds into a fixed schedule of SCHEDULE_DAYS days starting
 * today. It first builds each day's local midnight, then gathers under each day the slots that
 * PSDateUtils.areDatesEqual matches to it. Every day is added even when it has no slots, so the
 * result always has 15 entries in date order.
 */
package ru.zalmevia.mobile.patient.doctorlist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public final class DoctorScheduleHelper {

    private static final int SCHEDULE_DAYS = 15;

    private DoctorScheduleHelper() {}

    public static List<ScheduleDayItem> mapSlotsToScheduleDays(List<Long> slots) {
        // A null list is treated as empty, which gives 15 days that each have no slots and a false
        // flag.
        if (slots == null) {
            slots = new ArrayList<>();
        }

        // 1. Создаем список дат
        List<Date> dates = new ArrayList<>(SCHEDULE_DAYS);
        Calendar cal = Calendar.getInstance();
        // Clearing the hour through the millisecond sets the first date to midnight today in local
        // time; add on DAY_OF_YEAR then moves across month and year ends.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < SCHEDULE_DAYS; i++) {
            dates.add(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        // 2. Мапим слоты в дни
        List<ScheduleDayItem> scheduleDays = new ArrayList<>();

        for (Date date : dates) {
            List<ScheduleTimeItem> daySlots = new ArrayList<>();

            for (Long timestamp : slots) {
                // Seconds become milliseconds, for example 1700000000 becomes 1700000000000; each
                // element must be non-null to unbox.
                Date slotDate = new Date(timestamp * 1000L);
                if (PSDateUtils.areDatesEqual(date, slotDate)) {
                    daySlots.add(new ScheduleTimeItem(slotDate));
                }
            }

            // The third argument is true only when at least one slot matched this day.
            scheduleDays.add(new ScheduleDayItem(
                    date,
                    daySlots,
                    !daySlots.isEmpty()
            ));
        }

        return scheduleDays;
    }
}
