/*
 * Static helpers that parse date strings in the fixed patterns declared below into Date or
 * Calendar values, format those values for display, compare them by day, month or year, and derive
 * day, week and month-grid bounds, ages and time-zone offsets. Every method builds its own
 * SimpleDateFormat or Calendar, so no mutable state is shared between calls. Unless a formatter is
 * given a zone, text is read and written in the device's default zone and locale;
 * toStringFormat(String, String) alone reads its input as UTC. A failed parse yields, by method,
 * the current moment, null, 0, the input unchanged or a fixed error string.
 */
package ru.zalmevia.mobile.webrtc.utils;

import android.content.Context;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.zalmevia.mobile.webrtc.R;

/**
 * Date with Time and current device Timezone by default.
 */
public class PSDateUtils {

    private static final String TAG = "PSDateUtils";

    public static final String FORMAT_DATE_SHORT_WITH_DOTS = "dd.MM.yyyy";

    /**
     * The unquoted Z reads and writes a numeric offset such as +0300, so strings in this pattern
     * carry their own zone; dateStringToCalendar(String) and calendarToTimeString(String) parse
     * with it.
     */
    public static final String FORMAT_FULL_WITH_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_DOTS = "dd.MM.yyyy";
    public static final String FORMAT_DATE_YEARS = "dd MMMM, yyyy";
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS = "dd MMMM yyyy";
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_WITH_COMMA_YEARS_TIME = "dd MMMM, yyyy HH:mm";
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS_TIME = "dd MMMM yyyy HH:mm";
    public static final String FORMAT_DATE_SHORT_ONE_DIGIT_DATE_FULL_MONTH_YEARS = "d MMMM yyyy";
    public static final String FORMAT_DATE_WITH_WEEKDAY_NAME = "d MMMM, EEEE";
    public static final String FORMAT_TIME_SHORT = "HH:mm";
    private static final String FORMAT_DATE_TIME_NO_YEAR_DOTS = "dd.MM HH:mm";
    private static final String FORMAT_DATE_DOTS_SHORT_YEAR = "dd.MM.yy";
    public final static String FORMAT_MONTH_DAY = "dd MMMM";
    public static final String FORMAT_DATE_DOTS_SHORT_YEARS = "dd.MM.yy";
    private static final String FORMAT_DATE_MONTH_NAME = "MMM dd, yyyy";
    private static final String FORMAT_DATE_TRACKER_SUMMARY = "EEEE, dd.MM.yyyy";

    public static final String FORMAT_EXAMINATION_NAME_DATE = "dd.MM.yy_HH:mm";

    /**
     * The pattern holds no zone: toStringFormat(String, String) reads it as UTC, while
     * dateStringToCalendarWithTime, stringToDateNullable and stringToDateTimeFull read it in the
     * device zone.
     */
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    public final static String FORMAT_DATE_TIME_DOTS = "dd.MM.yy HH:mm";
    public final static String FORMAT_DATE_TIME_DOTS_WITHOUT_YEAR = "dd.MM HH:mm";
    public final static String FORMAT_DATE_TIME_DOTS_FULL_YEAR = "dd.MM.yyyy HH:mm";
    public final static String FORMAT_CVC_DATE = "MM/yy";
    /**
     * Here Z is a quoted literal, not an offset, so a formatter built from this pattern writes in
     * its own zone unless one is set on it.
     */
    public final static String FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Zone that setDefaultTimeZone compares with the device zone and shifts toward.
     */
    public static final String DEFAULT_TIMEZONE = "Europe/Moscow";

    /**
     * Offset of the device default zone at the current instant, in milliseconds, including any
     * daylight-saving shift in force; getCurrentTimezoneOffset turns it into text.
     */
    public static int getCurrentTimezoneOffsetInt() {
        TimeZone tz=TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return offsetInMillis;
    }

    /**
     * With no shift requested the instant stays as it was, because a Date carries no zone.
     */
    public static Date setDefaultTimeZone(Date sourceDate) {
        return setDefaultTimeZone(sourceDate, false);
    }

    /**
     * greg takes the device zone, so the test compares it with the target. Only raw offsets enter
     * the shift, so daylight saving is ignored. When the zones are equal the input object is
     * returned. With the shift on, target minus device is added: device +1 h and target +3 h add
     * 7,200,000 ms, so formatting the result in the device zone shows the target's wall-clock
     * time. Without it the Calendar step leaves the instant unchanged, since getTime drops the
     * calendar's zone.
     */
    public static Date setDefaultTimeZone(Date sourceDate, boolean isIncludeOffsetValue) {
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(sourceDate);
        if (!greg.getTimeZone().equals(TimeZone.getTimeZone(DEFAULT_TIMEZONE))) {
            long timestamp=sourceDate.getTime();
            if (isIncludeOffsetValue) {
                int timezoneOffset=TimeZone.getTimeZone(DEFAULT_TIMEZONE).getRawOffset();
                int tempDeviceTimezoneOffset = greg.getTimeZone().getRawOffset();
                int tempTimeZoneOffsetDif = timezoneOffset - tempDeviceTimezoneOffset;
                timestamp += tempTimeZoneOffsetDif;
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
            cal.setTimeInMillis(timestamp);
            sourceDate = cal.getTime();
        }
        return sourceDate;
    }

    /**
     * Same steps as setDefaultTimeZone(Date, boolean) with the target zone given by the caller, so
     * the worked shift there applies with this zone's raw offset.
     */
    public static Date setTimeZone(Date sourceDate, TimeZone timeZone, boolean isIncludeOffsetValue) {
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(sourceDate);
        if (!greg.getTimeZone().equals(timeZone)) {
            long timestamp=sourceDate.getTime();
            if (isIncludeOffsetValue) {
                int timezoneOffset=timeZone.getRawOffset();
                int tempDeviceTimezoneOffset = greg.getTimeZone().getRawOffset();
                int tempTimeZoneOffsetDif = timezoneOffset - tempDeviceTimezoneOffset;
                timestamp += tempTimeZoneOffsetDif;
            }
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTimeInMillis(timestamp);
            sourceDate = cal.getTime();
        }
        return sourceDate;
    }

    public static String getCurrentTimezoneOffset() {
        int offset = getCurrentTimezoneOffsetInt();
        // Integer division truncates the offset to whole minutes and whole hours before the sign
        // is dropped; for +5:30, 19,800,000 ms gives minutes 330 % 60 = 30 and hours 5, so 30 / 60
        // + 5 = 5.5.
        double minutes = Math.abs(offset / 60000) % 60;
        float timezoneOffset = (float) (minutes / 60.0f + Math.abs(offset / 3600000));
        // String.format uses the default locale; where that writes a comma, a whole-hour offset
        // such as 3 becomes "3,0", the replace trims it to "3", and the sign is then prefixed,
        // giving "+3".
        String timezoneOffsetString = String.format("%2.1f", timezoneOffset).replace(",0", "");

        // A zero offset counts as non-negative and gets a plus sign.
        return (offset >= 0 ? "+" : "-") + timezoneOffsetString;

    }

    public static String doubleToString(double years) {
        // The double is taken as seconds since the epoch, scaled to milliseconds and written as
        // yyyy-MM-dd in the device zone; the long cast drops any fraction of a millisecond.
        Date date = new Date((long) (years * 1000));
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
        return formatter.format(date);
    }

    public static double stringToDouble(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
        long timestamp = 0;
        try {
            timestamp = formatter.parse(date).getTime();
        } catch (ParseException e) {
        }
        // Returns whole seconds since the epoch for local midnight of the parsed day; the long
        // division drops the millisecond part, and an unparseable string leaves timestamp at 0, so
        // 0.0 comes back.
        return timestamp / 1000;
    }

    public static String toStringFormat(String dataStr, String format) {
        SimpleDateFormat formatUtc = new SimpleDateFormat(FORMAT_DATE_TIME);
        // The input is read as UTC and then written in the device zone by the second formatter, so
        // "...T21:30:00" with format HH:mm gives 00:30 on a device at UTC+3.
        formatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = null;
        try {
            // DateFormat.parse(String) needs a match only from the start, so trailing text such as
            // a fraction or zone suffix is ignored; a string that fails to match is returned
            // unchanged.
            date = formatUtc.parse(dataStr);
        } catch (ParseException e) {
            return dataStr;
        }

        return formatter.format(date);
    }

    public static boolean isTodayTimestampPubnub(long date) {
        // Dividing by 10,000 turns a count of 100-nanosecond units into the milliseconds Calendar
        // expects, so the input is taken in that unit; the day is then checked in the device zone.
        Long timestamp = date / 10000;
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(timestamp);
        return PSDateUtils.isTodayCalendar(tempCalendar);
    }

    public static String toStringFormat(long date, String format) {
        // Same 100-nanosecond-to-millisecond scaling as isTodayTimestampPubnub, then written in
        // the device zone and locale.
        Long timestamp = date / 10000;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(timestamp));
    }

    public static String calendarToDateString(Calendar c) {
        // Formats the calendar's instant, not its own fields: getTime drops the calendar's zone
        // and SimpleDateFormat writes the instant in the device zone, as with every formatter here
        // that is not given a zone.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE);
        return sdf.format(c.getTime());
    }

    public static String calendarToTimeString(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME_SHORT, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(c.getTime());
    }

    public static String calendarToTimeString(Calendar c, String format) {
        Date time = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }

    public static String calendarToStringFullMothsYears(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS);
        return sdf.format(c.getTime());
    }

    public static String stringToDateTimeFull(String dateString) {
        // dateStringToCalendar returns the current moment when parsing fails, so an unparseable
        // string is shown as now instead of raising an error.
        Calendar c = dateStringToCalendar(dateString, FORMAT_DATE_TIME);
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_SHORT_DATE_FULL_MONTH_WITH_COMMA_YEARS_TIME);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateStringWithDots(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_DOTS);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateStringWithFormat(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateString(Calendar c, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(c.getTime());
    }

    public static String dateToDateString(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static String dateToDateString(Date date) {
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(date);
        return calendarToDateString(greg, PSDateUtils.FORMAT_DATE);
    }

    /**
     * Parses an ISO 8601 string with Gson's ISO8601Utils, writes it as day, full month and
     * weekday, and prefixes the localized today text when the parsed day is the device's current
     * day; a malformed string returns a fixed error text.
     */
    public static String dateIsoStringToDateStringWithTodayPrefix(String isoDateString, Context context) {
        ParsePosition parsePosition = new ParsePosition(0);
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(ISO8601Utils.parse(isoDateString, parsePosition));
        } catch (ParseException e) {
            e.printStackTrace();
            return "Error parse ISO date";
        }
        String dateString = calendarToDateString(calendar, PSDateUtils.FORMAT_DATE_WITH_WEEKDAY_NAME);
        dateString = dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
        // Compared field by field in the device zone with the current moment; any other day,
        // tomorrow included, gets no prefix.
        if (isTwoCalendarEqualByDate(calendar, Calendar.getInstance())) {
            String todayString = context.getString(R.string.today) + ", ";
            // Raises the first letter of the resource text so the prefix reads as the start of the
            // label.
            todayString = todayString.substring(0, 1).toUpperCase() + todayString.substring(1);
            dateString = todayString + dateString;
        }
        return dateString;
    }

    /**
     * Same parse and error text as the today-prefix variant, then written with the caller's
     * pattern in the device zone.
     */
    public static String dateIsoStringToDateString(String isoDateString, String toFormat) {
        ParsePosition parsePosition = new ParsePosition(0);
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(ISO8601Utils.parse(isoDateString, parsePosition));
        } catch (ParseException e) {
            e.printStackTrace();
            return "Error parse ISO date";
        }
        return calendarToDateString(calendar, toFormat);
    }

    /**
     * Unlike the string variants, a failed parse returns null here.
     */
    public static Date dateIsoStringToDate(String isoDateString) {
        ParsePosition parsePosition = new ParsePosition(0);
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(ISO8601Utils.parse(isoDateString, parsePosition));
            return calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes only HH:mm of the parsed instant in the device zone; a malformed string returns the
     * fixed error text.
     */
    public static String dateIsoStringToTimeString(String isoDateString) {
        ParsePosition parsePosition = new ParsePosition(0);
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(ISO8601Utils.parse(isoDateString, parsePosition));
        } catch (ParseException e) {
            e.printStackTrace();
            return "Error parse ISO date";
        }
        return calendarToDateString(calendar, PSDateUtils.FORMAT_TIME_SHORT);
    }

    public static String dateToDateStringWithDotsWeekday(Date date) {
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(date);
        // Long weekday name in the device locale passed through PSStringUtils.setInitCap, then ",
        // " and the date as dd.MM.yy.
        return PSStringUtils.setInitCap(greg.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()), false) +
                ", " + PSDateUtils.calendarToDateString(greg, PSDateUtils.FORMAT_DATE_DOTS_SHORT_YEARS);
    }

    public static String dateToDateStringWithDots(Date date) {
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(date);
        return PSDateUtils.calendarToDateString(greg, PSDateUtils.FORMAT_DATE_DOTS);
    }

    public static String datesToPeriodString(Date dateStart, Date dateEnd) {
        // Both ends are written as yyyy-MM-dd and joined by " - ".
        return dateToDateString(dateStart) + " - " + dateToDateString(dateEnd);
    }

    public static String calendarToDateStringWithTime(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(PSDateUtils.FORMAT_DATE_TIME_DOTS);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateStringWithTimeNoYear(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(PSDateUtils.FORMAT_DATE_TIME_NO_YEAR_DOTS);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateStringWithDotsShort(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(PSDateUtils.FORMAT_DATE_DOTS_SHORT_YEAR);
        return sdf.format(c.getTime());
    }

    public static String calendarToDateStringTrackerSummary(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(PSDateUtils.FORMAT_DATE_TRACKER_SUMMARY);
        return sdf.format(c.getTime());
    }

    public static String calendarToTimeString(String serverString) {
        // Parses with the numeric-offset pattern and prints HH:mm in the device zone, so
        // "...T10:00:00+0000" shows 13:00 at UTC+3; unparseable input falls back to the current
        // time through dateStringToCalendar.
        Calendar calendar = PSDateUtils.dateStringToCalendar(serverString, PSDateUtils.FORMAT_FULL_WITH_TIME_ZONE);
        Date time = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String timeStr = format.format(time);
        return timeStr;
    }

    public static Calendar dateStringToCalendar(String d) {
        return dateStringToCalendar(d, FORMAT_FULL_WITH_TIME_ZONE);
    }

    /**
     * A failed parse only prints the stack trace and leaves greg at the moment it was created, so
     * callers receive the current time, never null.
     */
    public static Calendar dateStringToCalendar(String d, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        GregorianCalendar greg = new GregorianCalendar();
        try {
            greg.setTime(formatter.parse(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return greg;
    }

    /**
     * Returns the start of the month grid: the first day of the week that holds the 1st of the
     * month, at 00:00:00 in the device zone.
     */
    public static Date getCalendarStartVisibleDate(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 0);

        mGregorianCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
        // The get forces the calendar to recompute after the day-of-month change, so the next
        // DAY_OF_WEEK set resolves within the week of the 1st, not the week of the original date.
        // Week start follows the default locale; with Monday-first weeks and the 1st on a
        // Wednesday, the result is the Monday two days earlier, in the previous month.
        mGregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        mGregorianCalendar.set(GregorianCalendar.DAY_OF_WEEK, mGregorianCalendar.getFirstDayOfWeek());

        return mGregorianCalendar.getTime();
    }

    /**
     * Returns the end of the month grid: the last day of the week that holds the month's final
     * day, at 23:59:59.
     */
    public static Date getCalendarEndVisibleDate(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 59);

        // getActualMaximum uses the month being shown, so months of 28 to 31 days all land on
        // their last day.
        mGregorianCalendar.set(GregorianCalendar.DAY_OF_MONTH, mGregorianCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
        mGregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        mGregorianCalendar.set(GregorianCalendar.DAY_OF_WEEK, mGregorianCalendar.getFirstDayOfWeek());
        // From the week's first day six more days reach its last; with Monday-first weeks and a
        // 30-day month ending on a Tuesday, Monday the 29th plus 6 gives Sunday the 5th of the
        // next month.
        mGregorianCalendar.add(Calendar.DAY_OF_YEAR, 6);

        return mGregorianCalendar.getTime();
    }

    /**
     * Reads yyyy-MM-dd as local midnight in the device zone; a parse failure returns null.
     */
    public static Date stringToDate(String dateStr) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Date stringToDate(String dateStr, String simpleDateFormat) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat(simpleDateFormat, Locale.getDefault());
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Calendar dateStringToCalendarWithTime(String d) {
        return dateStringToCalendarWithTime(d, FORMAT_DATE_TIME);
    }

    /**
     * As in dateStringToCalendar(String, String), a failed parse yields the current time.
     */
    public static Calendar dateStringToCalendarWithTime(String d, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        GregorianCalendar greg = new GregorianCalendar();
        try {
            greg.setTime(formatter.parse(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return greg;
    }

    /**
     * Unlike dateStringToCalendarWithTime, a failed parse yields null.
     */
    public static Date stringToDateNullable(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_TIME);
        Date res = null;
        try {
            res = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fields of c are read in c's own zone and today's in the device zone, so a calendar set to
     * another zone is judged by its local date there.
     */
    public static boolean isTodayCalendar(Calendar c) {
        Calendar today = new GregorianCalendar();
        return today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == c.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Year plus day of year identify one day, both read in the device zone.
     */
    public static boolean isTodayDate(Date date) {
        Calendar today = GregorianCalendar.getInstance();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrowDate(Date date) {
        Calendar today = GregorianCalendar.getInstance();
        // Adding the day before reading fields handles the year rollover: on 31 December, tomorrow
        // is day 1 of the next year, and a date on 1 January matches both fields.
        today.add(Calendar.DAY_OF_YEAR, 1);

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCalendarDateIsSameOrAfter(Calendar currDate, Calendar tempDate) {
        // Rebuilding each calendar at midnight of its own year, month and day in the device zone
        // drops the time of day, so two moments on the same day compare equal and return true.
        Calendar firstDate = new GregorianCalendar(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DAY_OF_MONTH));
        Calendar secondDate = new GregorianCalendar(tempDate.get(Calendar.YEAR), tempDate.get(Calendar.MONTH), tempDate.get(Calendar.DAY_OF_MONTH));
        return firstDate.getTimeInMillis() >= secondDate.getTimeInMillis();
    }

    public static boolean isCalendarDateTimeIsSameOrAfter(Calendar currDate, Calendar tempDate) {
        // Unlike isCalendarDateIsSameOrAfter, the date parts plus hours and minutes are compared;
        // seconds play no part.
        Calendar firstDate = new GregorianCalendar(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DAY_OF_MONTH), currDate.get(Calendar.HOUR_OF_DAY), currDate.get(Calendar.MINUTE));
        Calendar secondDate = new GregorianCalendar(tempDate.get(Calendar.YEAR), tempDate.get(Calendar.MONTH), tempDate.get(Calendar.DAY_OF_MONTH), tempDate.get(Calendar.HOUR_OF_DAY), tempDate.get(Calendar.MINUTE));
        return firstDate.getTimeInMillis() >= secondDate.getTimeInMillis();
    }

    public static String calendarToDateStringWithMonthName(Calendar c) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_MONTH_NAME);
        String dateStr = sdf.format(c.getTime());
        // Month abbreviations can begin lowercase in some locales, so the first character is
        // raised.
        return String.format("%s%s", dateStr.substring(0, 1).toUpperCase(), dateStr.substring(1));
    }

    public static int getIntTimeFromStr(String timeStr) {
        // Strips colons and reads the rest as one integer, so "09:30" gives 930 and "23:59" gives
        // 2359; any other non-digit character throws NumberFormatException.
        return Integer.parseInt(timeStr.replace(":", ""));
    }

    public static int getIntDateFromCalendar(Calendar calendar) {
        return Integer.parseInt(String.format("%d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)));
    }

    public static Calendar getTodayCalendar() {
        return getCalendarByMiliseconds(System.currentTimeMillis());
    }

    public static Calendar getCalendarByMiliseconds(long timestamp) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Fields are read in each calendar's own zone, so calendars in different zones match on their
     * local dates; isTwoCalendarEqualByDate gives the same answer.
     */
    public static boolean isSameDates(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            if (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                return (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isTwoCalendarEqualByDate(Calendar z, Calendar s) {
        return z.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH) &&
                z.get(Calendar.MONTH) == s.get(Calendar.MONTH) &&
                z.get(Calendar.YEAR) == s.get(Calendar.YEAR);
    }

    public static boolean isTwoDateEqualByDay(Date z, Date s) {
        // A null on either side gives false, as in the other Date comparisons below.
        if (z != null && s != null) {
            GregorianCalendar gcz = new GregorianCalendar();
            gcz.setTime(z);

            GregorianCalendar gcs = new GregorianCalendar();
            gcs.setTime(s);

            return isTwoCalendarEqualByDate(gcz, gcs);
        }
        return false;
    }

    public static boolean areDatesEqual(Date dateOne, Date dateTwo) {
        if (dateOne != null && dateTwo != null) {
            Calendar dateOneCalendar = Calendar.getInstance();
            dateOneCalendar.setTime(dateOne);

            Calendar dateTwoCalendar = Calendar.getInstance();
            dateTwoCalendar.setTime(dateTwo);

            // Day of year plus year, read in the device zone, gives the same answer as comparing
            // year, month and day.
            return dateOneCalendar.get(Calendar.DAY_OF_YEAR) == dateTwoCalendar.get(Calendar.DAY_OF_YEAR) &&
                    dateOneCalendar.get(Calendar.YEAR) == dateTwoCalendar.get(Calendar.YEAR);
        } else {
            return false;
        }
    }

    public static boolean isTwoDateEqualByDayWithoutYear(Date z, Date s) {
        if (z != null && s != null) {

            GregorianCalendar gcz = new GregorianCalendar();
            gcz.setTime(z);

            GregorianCalendar gcs = new GregorianCalendar();
            gcs.setTime(s);

            // The year is ignored, so the same day and month in any two years match.
            return gcz.get(Calendar.DAY_OF_MONTH) == gcs.get(Calendar.DAY_OF_MONTH) &&
                    gcz.get(Calendar.MONTH) == gcs.get(Calendar.MONTH);
        }
        return false;
    }

    public static int getMonthsInterval(Date firstDate, Date lastDate) {
        GregorianCalendar gcz = new GregorianCalendar();
        gcz.setTime(firstDate);

        GregorianCalendar gcs = new GregorianCalendar();
        gcs.setTime(lastDate);

        // Counts month boundaries and ignores days: from the 31st of one month to the 1st of the
        // next gives 1, from November to the following February gives 1 * 12 + 1 - 10 = 3, and a
        // later firstDate gives a negative count.
        return (gcs.get(Calendar.YEAR) - gcz.get(Calendar.YEAR)) * 12 + gcs.get(Calendar.MONTH) - gcz.get(Calendar.MONTH);
    }

    public static boolean isTwoDateEqualByMonth(Date z, Date s) {
        if (z != null && s != null) {
            GregorianCalendar gcz = new GregorianCalendar();
            gcz.setTime(z);
            GregorianCalendar gcs = new GregorianCalendar();
            gcs.setTime(s);
            return gcz.get(Calendar.MONTH) == gcs.get(Calendar.MONTH) &&
                    gcz.get(Calendar.YEAR) == gcs.get(Calendar.YEAR);
        }
        return false;
    }

    /**
     * Maps Calendar's Sunday-first constants to Monday = 1 through Sunday = 7; the default branch
     * is reached only for values outside Calendar's day constants.
     */
    public static int getDayIndex(Calendar date) {
        int dayIndex;
        switch (date.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayIndex = 1;
                break;
            case Calendar.TUESDAY:
                dayIndex = 2;
                break;
            case Calendar.WEDNESDAY:
                dayIndex = 3;
                break;
            case Calendar.THURSDAY:
                dayIndex = 4;
                break;
            case Calendar.FRIDAY:
                dayIndex = 5;
                break;
            case Calendar.SATURDAY:
                dayIndex = 6;
                break;
            case Calendar.SUNDAY:
                dayIndex = 7;
                break;
            default:
                dayIndex = 1;
        }
        return dayIndex;
    }

    public static int getHoursFromTimeString(String time) {
        // Takes the text before the first colon: "9:05" gives 9, while no colon, a leading colon
        // or a non-numeric hour gives -1.
        int hoursSeparatorIndex = time.indexOf(":");
        if (hoursSeparatorIndex > 0) {
            String hoursStr = time.substring(0, hoursSeparatorIndex);
            try {
                return Integer.parseInt(hoursStr);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static int getMinutesFromTimeString(String time) {
        int hoursSeparatorIndex = time.indexOf(":");
        int minutes = -1;
        // Needs text on both sides of the colon: "9:05" gives 5, "9:" gives -1, and "9:05:30"
        // gives -1 because "05:30" does not parse.
        if (hoursSeparatorIndex > 0 && hoursSeparatorIndex < time.length() - 1) {
            String minutesStr = time.substring(hoursSeparatorIndex + 1);
            try {
                minutes = Integer.parseInt(minutesStr);
            } catch (NumberFormatException e) {
                minutes = -1;
            }
        }
        return minutes;
    }

    /**
     * Converts the offset after the first plus sign into milliseconds: "T10:00:00+03:00" yields 3
     * * 3,600,000 = 10,800,000. The plus must follow other text; a leading plus, a minus offset or
     * no plus returns 0. Any parse error is printed and the hours or minutes read so far are kept.
     */
    public static int parseTimeZoneOffset(String timeZoneStr) {
        int hours = 0;
        int minutes = 0;
        int plusSeparatorIndex = timeZoneStr.indexOf("+");
        if (plusSeparatorIndex > 0 && plusSeparatorIndex < timeZoneStr.length()) {
            try {
                timeZoneStr = timeZoneStr.substring(plusSeparatorIndex + 1);
                if (timeZoneStr.contains(":")) {
                    int separatorIndex = timeZoneStr.indexOf(":");
                    hours = Integer.parseInt(timeZoneStr.substring(0, separatorIndex));
                    if (separatorIndex > 0 && separatorIndex < timeZoneStr.length()) {
                        int startIndex = separatorIndex + 1;
                        // Reads exactly two minute digits after the colon; fewer throws, the catch
                        // handles it and minutes stays 0 while the hours already read are kept.
                        int endIndex = startIndex + 2;
                        minutes = Integer.parseInt(timeZoneStr.substring(startIndex, endIndex));
                    }
                } else {
                    // no separator: the first two digits are hours
                    hours = Integer.parseInt(timeZoneStr.substring(0, 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hours * 60 * 60 * 1000 + minutes * 60 * 1000;
    }

    /**
     * Same scaling and formatting as toStringFormat(long, String).
     */
    public static String toStringFormatFromPubnub(long date, String format) {
        Long timestamp = date / 10000;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(timestamp));
    }

    public static int getAge(Date birthday) {
        return getAgeDate(birthday, null);
    }

    /**
     * A null birthday or date falls back to the current moment, so a null birthday gives an age of
     * 0.
     */
    public static int getAgeDate(Date birthday, Date date) {
        Calendar bday = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        if (birthday != null) {
            bday.setTime(birthday);
        }
        if (date != null) {
            today.setTime(date);
        }
        // Shifting the birthday back one day lets a plain "<=" on month and day count the birthday
        // itself as reached. Born 1 Jan 2000: bday becomes 31 Dec 1999. On 1 Jan 2024,
        // 2024 - 1999 = 25, and 1 Jan <= 31 Dec reduces it to 24.
        bday.add(Calendar.DAY_OF_MONTH, -1);
        int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < bday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == bday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) <= bday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static int getMonthsCount(Date BirthDate) {
        Calendar birthDateCalendar = Calendar.getInstance();
        birthDateCalendar.setTime(BirthDate);
        Calendar today = Calendar.getInstance();
        // Month difference from the birth date to now, ignoring days, as in getMonthsInterval.
        return (today.get(Calendar.YEAR) - birthDateCalendar.get(Calendar.YEAR)) * 12 +
                today.get(Calendar.MONTH) - birthDateCalendar.get(Calendar.MONTH);
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Negative days move back; Calendar carries overflow into month and year, so 30 January
        // plus 3 days gives 2 February.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static Date getCalendarStartWeek(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 0);
        mGregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);

        // The get applies the pending time changes before DAY_OF_WEEK is set, so the set lands on
        // the first day of the date's own week; the week start follows the default locale.
        mGregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        mGregorianCalendar.set(GregorianCalendar.DAY_OF_WEEK, mGregorianCalendar.getFirstDayOfWeek());

        return mGregorianCalendar.getTime();
    }

    public static Date getCalendarEndWeek(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 59);
        mGregorianCalendar.set(GregorianCalendar.MILLISECOND, 999);

        mGregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        mGregorianCalendar.set(GregorianCalendar.DAY_OF_WEEK, mGregorianCalendar.getFirstDayOfWeek());
        // Last day of the same week, six days after its first, at 23:59:59.999 so the value can
        // serve as an inclusive upper bound.
        mGregorianCalendar.add(Calendar.DAY_OF_YEAR, 6);

        return mGregorianCalendar.getTime();
    }

    /**
     * Midnight at the start of the date's day in the device zone.
     */
    public static Date getCalendarStartDay(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 0);
        mGregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);

        return mGregorianCalendar.getTime();
    }

    /**
     * Last millisecond of the date's day, the inclusive end of that day.
     */
    public static Date getCalendarEndDay(Date date) {
        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(date);

        mGregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        mGregorianCalendar.set(GregorianCalendar.MINUTE, 59);
        mGregorianCalendar.set(GregorianCalendar.SECOND, 59);
        mGregorianCalendar.set(GregorianCalendar.MILLISECOND, 999);

        return mGregorianCalendar.getTime();
    }

    public static String dateToTimeString(Date date) {
        SimpleDateFormat time = new SimpleDateFormat(FORMAT_TIME_SHORT);
        return time.format(date);
    }

    public static String getDateStringWithWeekDayName(Date date) {
        String dateStr = dateToDateString(date, FORMAT_DATE_WITH_WEEKDAY_NAME);
        StringBuilder sb = new StringBuilder(dateStr);
        sb = sb.replace(0, 1, String.valueOf(dateStr.charAt(0)).toUpperCase());
        return sb.toString();
    }
}
