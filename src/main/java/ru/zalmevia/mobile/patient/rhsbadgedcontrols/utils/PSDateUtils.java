/*
 * Static date and time helpers that parse strings into Date or Calendar values, format them back
 * through the SimpleDateFormat patterns held in the constants, and compare, bound and count
 * calendar days. Every formatter and calendar is created inside the call, so calls share no
 * mutable state. Most results follow the device's default time zone and locale, except where a
 * method sets a zone itself. Parsing methods handle bad input in different ways: some return null,
 * some the input string, some a fixed error text or zero, and some a calendar still holding the
 * current time, so callers must know which variant they call. Several display helpers read
 * localized strings from a Context and the user language from PSPreferences to build labels such
 * as today or yesterday.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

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

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;

public class PSDateUtils {
    private static final String TAG = "PSDateUtils";

    /**
     * Target zone id used by setDefaultTimeZone; it is a standard tz database id, so
     * TimeZone.getTimeZone resolves it without falling back to GMT.
     */
    public static final String DEFAULT_TIMEZONE = "Europe/Moscow";

    private static final String FORMAT_DATE = "yyyy-MM-dd";
    /**
     * The Z is quoted, so formatting writes a literal letter Z and never an offset; the digits
     * follow whatever zone the formatter has, so it reads as UTC only when the caller sets a UTC
     * zone.
     */
    public static final String FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FORMAT_DATE_MONTH_NAME = "MMM dd, yyyy"; // Jul 18, 2012
    public static final String FORMAT_MONTH_DAY = "dd MMMM"; // 18 July
    public static final String FORMAT_DATE_YEARS = "dd MMMM, yyyy"; // 18 July, 2012
    public static final String FORMAT_CVC_DATE = "MM/yy";
    public static final String FORMAT_TIME_SHORT = "HH:mm";
    private static final String FORMAT_DATE_TRACKER_SUMMARY = "EEEE, dd.MM.yyyy";
    public static final String FORMAT_EXAMINATION_NAME_DATE = "dd.MM.yy_HH:mm";

    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Unlike FORMAT_UTC the Z here is unquoted, so SimpleDateFormat expects an RFC 822 offset such
     * as +0300, e.g. 2016-05-15T12:20:00+0300; dateStringToCalendar(String) and
     * calendarToTimeString(String) parse with it.
     */
    public static final String FORMAT_FULL_WITH_TIME_ZONE = FORMAT_DATE_TIME + "Z";


    public static final String FORMAT_DATE_WITH_WEEKDAY_NAME = "d MMMM, EEEE"; // 2 марта, понедельник
    public static final String FORMAT_DATE_SHORT_WITH_DOTS = "dd.MM.yyyy";
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS = "dd MMMM yyyy"; // 01 июля 2016
    public static final String FORMAT_DATE_SHORT_ONE_DIGIT_DATE_FULL_MONTH_YEARS = "d MMMM yyyy"; // 1 июля 2016
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS_TIME = "dd MMMM yyyy HH:mm"; // 15 мая 2016 12:20
    public static final String FORMAT_DATE_SHORT_DATE_FULL_MONTH_WITH_COMMA_YEARS_TIME = "dd MMMM, yyyy HH:mm"; // 15 мая, 2016 12:20

    public static final String FORMAT_DATE_TIME_DOTS = "dd.MM.yy HH:mm"; // 15.05.16 12:20
    public static final String FORMAT_DATE_TIME_DOTS_FULL_YEAR = "dd.MM.yyyy HH:mm"; // 15.05.2016 12:20

    public static final String FORMAT_DATE_DOTS = "dd.MM.yyyy";
    private static final String FORMAT_DATE_TIME_NO_YEAR_DOTS = "dd.MM HH:mm";
    private static final String FORMAT_DATE_DOTS_SHORT_YEAR = "dd.MM.yy";

    public static final String FORMAT_DATE_TIME_DOTS_WITHOUT_YEAR = "dd.MM HH:mm";

    public static final String FORMAT_DATE_DOTS_SHORT_YEARS = "dd.MM.yy";

    /**
     * getOffset(long) includes daylight saving at the current instant, unlike getRawOffset; for a
     * device in a UTC+3 zone this returns 10800000.
     */
    public static int getCurrentTimezoneOffsetInt() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return offsetInMillis;
    }

    /**
     * Passing false keeps the instant unchanged, so the returned Date has the same millisecond
     * value as the input.
     */
    public static Date setDefaultTimeZone(Date date) {
        return setDefaultTimeZone(date, false);
    }

    /**
     * A Date holds only an instant, and a fresh GregorianCalendar takes the device default zone,
     * so the check compares the device zone with DEFAULT_TIMEZONE rather than anything stored in
     * the date.
     */
    public static Date setDefaultTimeZone(Date date, boolean convertTime) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        if (!calendar.getTimeZone().equals(TimeZone.getTimeZone(DEFAULT_TIMEZONE))) {
            long time = date.getTime();
            // Shifts the instant by the difference of raw offsets, ignoring daylight saving; with
            // the device on UTC (raw 0) and a raw target offset of 3 hours, 10800000 ms are added,
            // so the wall-clock reading moves into the target zone.
            if (convertTime) {
                long raw = TimeZone.getTimeZone(DEFAULT_TIMEZONE).getRawOffset();
                long sourceRaw = calendar.getTimeZone().getRawOffset();
                time = time + raw - sourceRaw;
            }

            // Setting millis on a calendar in another zone and calling getTime returns the same
            // instant, so only the convertTime branch changes the result.
            Calendar moscowCalendar = Calendar.getInstance(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
            moscowCalendar.setTimeInMillis(time);
            return moscowCalendar.getTime();
        }

        // When the device zone already equals the target, the input object itself is returned.
        return date;
    }

    /**
     * Same steps as setDefaultTimeZone(Date, boolean) but with a caller-supplied target zone; the
     * comparison is again against the device default zone.
     */
    public static Date setTimeZone(Date date, TimeZone timeZone, boolean convertTime) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        if (!calendar.getTimeZone().equals(timeZone)) {
            long time = date.getTime();
            if (convertTime) {
                long raw = timeZone.getRawOffset();
                long sourceRaw = calendar.getTimeZone().getRawOffset();
                time = time + raw - sourceRaw;
            }

            Calendar moscowCalendar = Calendar.getInstance(timeZone);
            moscowCalendar.setTimeInMillis(time);
            return moscowCalendar.getTime();
        }

        return date;
    }

    /**
     * Builds a signed hours string from the current offset. For 19800000 ms (5:30), minutes = 330
     * % 60 = 30, giving 0.5, hours = 5, and the result is +5.5, or +5,5 where the default locale
     * uses a decimal comma.
     */
    public static String getCurrentTimezoneOffset() {
        int offsetInMillis = getCurrentTimezoneOffsetInt();

        // Math.abs keeps the minutes fraction positive for negative offsets; the sign is added
        // later from offsetInMillis alone.
        int minutes = Math.abs((offsetInMillis / 60000) % 60);
        float offsetHours = minutes / 60.0f;
        int hours = offsetInMillis / 3600000;

        offsetHours = Math.abs(offsetHours + Math.abs(hours));
        // Width 2 never pads here, because one decimal digit already makes at least three
        // characters; String.format uses the default locale, so the separator may be a comma.
        String offset = String.format("%2.1f", offsetHours);

        // Drops a zero fraction only in comma locales: 3,0 becomes 3, while 3.0 in dot locales
        // stays as it is.
        offset = offset.replace(",0", "");

        // A zero offset gets a plus sign; for -18000000 ms the steps give 5,0, then 5, then -5.
        if (offsetInMillis >= 0) {
            offset = "+" + offset;
        } else {
            offset = "" + "-" + offset;
        }
        return offset;
    }

    /**
     * Treats the argument as seconds since the epoch (fractional part kept until the cast to long
     * milliseconds) and prints the local calendar day as yyyy-MM-dd.
     */
    public static String doubleToString(double timeStamp) {
        Date date = new Date((long) (timeStamp * 1000));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE);

        return simpleDateFormat.format(date);
    }

    /**
     * Parses yyyy-MM-dd as local midnight and returns whole seconds; the division is done on long
     * before widening, so the fraction is always zero.
     */
    public static double stringToDouble(String stringTimeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE);

        Date date;
        long stringTimeStampLong = 0;
        try {
            date = simpleDateFormat.parse(stringTimeStamp);
            stringTimeStampLong = date.getTime();
        } catch (ParseException e) {
            // An unparseable string yields 0, the same value as the epoch itself.
            stringTimeStampLong = 0;
        }

        return stringTimeStampLong / 1000;
    }

    /**
     * Parses yyyy-MM-ddTHH:mm:ss as UTC and formats in the device zone: with the device on UTC+3,
     * 2016-05-15T09:20:00 and HH:mm give 12:20. DateFormat.parse stops after the seconds, so
     * trailing text such as a fraction or an offset is ignored.
     */
    public static String toStringFormat(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE_TIME);
        Date resultDate = null;
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        try {
            resultDate = simpleDateFormat.parse(date);
        } catch (ParseException ex) {
            // On failure the caller gets the input string back unchanged instead of an exception.
            return date;
        }

        date = formatter.format(resultDate);
        return date;
    }

    /**
     * The input counts units of 10000 per millisecond, so 15000000000000000 becomes 1500000000000
     * ms before the local day is compared with today.
     */
    public static boolean isTodayTimestampPubnub(long dateTicks) {
        Calendar cal = Calendar.getInstance();
        long milliseconds = dateTicks / 10000;
        cal.setTimeInMillis(milliseconds);

        return isTodayCalendar(cal);
    }

    /**
     * Same tick conversion as isTodayTimestampPubnub, then formatted in the default zone and
     * locale with the caller's pattern.
     */
    public static String toStringFormat(long dateTicks, String format) {
        Long milliseconds = dateTicks / 10000;

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date((milliseconds)));
    }

    public static String calendarToDateString(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
        return formatter.format(calendarDate.getTime());
    }

    /**
     * Zone and locale are set explicitly to the device defaults, so the output is the local hour
     * and minute as HH:mm.
     */
    public static String calendarToTimeString(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_TIME_SHORT, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());

        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToTimeString(Calendar calendarDate, String format) {
        Date time = calendarDate.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        return formatter.format(time);
    }

    public static String calendarToStringFullMothsYears(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_SHORT_DATE_FULL_MONTH_YEARS);
        return formatter.format(calendarDate.getTime());
    }

    /**
     * dateStringToCalendar leaves the calendar at the current time when parsing fails, so a bad
     * string produces the present moment formatted as dd MMMM, yyyy HH:mm rather than an error.
     */
    public static String stringToDateTimeFull(String stringDate) {
        Calendar calendarDate = PSDateUtils.dateStringToCalendar(stringDate, FORMAT_DATE_TIME);
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_SHORT_DATE_FULL_MONTH_WITH_COMMA_YEARS_TIME);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateStringWithDots(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_SHORT_WITH_DOTS);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateStringWithFormat(Calendar calendarDate, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateString(Calendar calendarDate, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(calendarDate.getTime());
    }

    public static String dateToDateString(Date fromDate, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(fromDate);
    }

    /**
     * Formats the local calendar day of the instant as yyyy-MM-dd, e.g. for the period strings
     * built by datesToPeriodString.
     */
    public static String dateToDateString(Date fromDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(fromDate);
        return calendarToDateString(calendar, FORMAT_DATE);
    }

    /**
     * Gson's ISO8601Utils.parse reads ISO 8601 text such as 2016-05-15T12:20:00Z or with an
     * explicit offset and returns the instant; the result is rendered as d MMMM, EEEE in the
     * default zone with its first character upper-cased.
     */
    public static String dateIsoStringToDateStringWithTodayPrefix(String isoDate, Context context) {
        String result;

        GregorianCalendar currentDateCalendar = new GregorianCalendar();
        try {
            Date fromDate = ISO8601Utils.parse(isoDate, new ParsePosition(0));
            currentDateCalendar.setTime(fromDate);
            result = calendarToDateString(currentDateCalendar, FORMAT_DATE_WITH_WEEKDAY_NAME);
            result = result.substring(0, 1).toUpperCase() + result.substring(1);

            // When the parsed day equals the current local day, the localized today string plus a
            // comma, with its first letter upper-cased, is put in front of the date text.
            if (isTwoCalendarEqualByDate(currentDateCalendar, Calendar.getInstance()))
                result = (context.getString(R.string.today) + ", ").substring(0, 1).toUpperCase() + (context.getString(R.string.today) + ", ").substring(1)
                        + result;
        } catch (ParseException e) {
            e.printStackTrace();
            // Parse failures return this fixed text, not null, so the text can reach the UI.
            result = "Error parse ISO date";
        }

        return result;
    }

    /**
     * Same parsing as above, formatted with the caller's pattern in the default zone; failures
     * return the same fixed error text.
     */
    public static String dateIsoStringToDateString(String fromDate, String resultFormat) {
        String result;

        GregorianCalendar currentDateCalendar = new GregorianCalendar();
        try {
            Date date = ISO8601Utils.parse(fromDate, new ParsePosition(0));
            currentDateCalendar.setTime(date);
            result = calendarToDateString(currentDateCalendar, resultFormat);
        } catch (ParseException e) {
            e.printStackTrace();
            result = "Error parse ISO date";
        }

        return result;
    }

    /**
     * The round trip through a calendar does not change the instant, so the result equals the
     * parsed Date; null is returned on a parse failure.
     */
    public static Date dateIsoStringToDate(String fromDate) {
        Date result;

        GregorianCalendar currentDateCalendar = new GregorianCalendar();
        try {
            Date date = ISO8601Utils.parse(fromDate, new ParsePosition(0));
            currentDateCalendar.setTime(date);
            result = currentDateCalendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Returns the local HH:mm of an ISO 8601 instant, or the fixed error text.
     */
    public static String dateIsoStringToTimeString(String isoDate) {
        String result;

        GregorianCalendar currentDateCalendar = new GregorianCalendar();
        try {
            Date date = ISO8601Utils.parse(isoDate, new ParsePosition(0));
            currentDateCalendar.setTime(date);
            result = calendarToDateString(currentDateCalendar, FORMAT_TIME_SHORT);
        } catch (ParseException e) {
            e.printStackTrace();
            result = "Error parse ISO date";
        }

        return result;
    }


    /**
     * Full weekday name in the default locale, passed through PSStringUtils.setInitCap, then a
     * comma and the date as dd.MM.yy.
     */
    public static String dateToDateStringWithDotsWeekday(Date fromDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(fromDate);
        return PSStringUtils.setInitCap(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()), false)
                + ", " + calendarToDateString(calendar, FORMAT_DATE_DOTS_SHORT_YEAR);
    }

    public static String dateToDateStringWithDots(Date fromDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(fromDate);
        return calendarToDateString(calendar, FORMAT_DATE_DOTS);
    }

    /**
     * Produces yyyy-MM-dd - yyyy-MM-dd with both ends in the device zone.
     */
    public static String datesToPeriodString(Date fromDate, Date untilDate) {
        return dateToDateString(fromDate) + " - " + dateToDateString(untilDate);
    }

    public static String calendarToDateStringWithTime(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_TIME_DOTS);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateStringWithTimeNoYear(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_TIME_NO_YEAR_DOTS);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateStringWithDotsShort(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_DOTS_SHORT_YEAR);
        return formatter.format(calendarDate.getTime());
    }

    public static String calendarToDateStringTrackerSummary(Calendar calendarDate) {
        return new SimpleDateFormat(FORMAT_DATE_TRACKER_SUMMARY).format(calendarDate.getTime());
    }

    /**
     * Expects a date-time with a numeric offset such as +0300; the time is printed in the device
     * zone, and an unparseable string prints the current time.
     */
    public static String calendarToTimeString(String stringDate) {
        Calendar calendarDate = dateStringToCalendar(stringDate, FORMAT_FULL_WITH_TIME_ZONE);

        Date date = calendarDate.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_TIME_SHORT);
        return simpleDateFormat.format(date);
    }

    public static Calendar dateStringToCalendar(String stringDate) {
        return dateStringToCalendar(stringDate, FORMAT_FULL_WITH_TIME_ZONE);
    }

    /**
     * A ParseException is only printed; the calendar then still holds the current time, so callers
     * cannot tell a failed parse from a string that names the present moment.
     */
    public static Calendar dateStringToCalendar(String stringDate, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        GregorianCalendar calendarDate = new GregorianCalendar();

        try {
            calendarDate.setTime(simpleDateFormat.parse(stringDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendarDate;
    }

    /**
     * Finds the first cell of a month grid: midnight of the first day of the week that contains
     * the 1st. With Monday as first day and srcDate in March 2020, the 1st is a Sunday, so the
     * result is 24 February 2020 00:00:00. Milliseconds are kept from srcDate.
     */
    public static Date getCalendarStartVisibleDate(Date srcDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(srcDate);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);

        calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
        // recompute the fields before the day of week is set
        calendar.get(GregorianCalendar.DAY_OF_WEEK);
        // Without the preceding get, both the day-of-month and day-of-week changes would be
        // pending, and resolution would pick the day of week inside the original date's week,
        // losing the move to the 1st.
        calendar.set(GregorianCalendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    /**
     * Finds the last cell of a month grid: 23:59:59 on the last day of the week containing the
     * month's last day. For March 2020 with Monday first, 31 March is a Tuesday, so the week runs
     * 30 March to 5 April and the result is 5 April 23:59:59.
     */
    public static Date getCalendarEndVisibleDate(Date srcDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(srcDate);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        calendar.set(GregorianCalendar.MINUTE, 59);
        calendar.set(GregorianCalendar.SECOND, 59);

        // getActualMaximum gives the length of this particular month, so February yields 28 or 29.
        calendar.set(GregorianCalendar.DAY_OF_MONTH, calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
        // recompute the fields before the day of week is set
        calendar.get(GregorianCalendar.DAY_OF_WEEK);

        calendar.set(GregorianCalendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Adding 6 days to the first day of the week reaches its last day; add carries over month
        // and year ends.
        calendar.add(GregorianCalendar.DAY_OF_YEAR, 6);
        return calendar.getTime();
    }

    /**
     * Parses the string with an offset format; a failed parse leaves the current time, making the
     * difference zero and producing the less-than-a-year text. Math.abs makes future dates count
     * the same as past ones.
     */
    public static String getExperienceInYearsFormatted(Context context, String stringBirthDate) {
        Calendar bithdate = dateStringToCalendar(stringBirthDate);
        Calendar currentDate = Calendar.getInstance();
        long deltaMiliSeconds = Math.abs(bithdate.getTimeInMillis() - currentDate.getTimeInMillis());
        // 86400000 ms per day fits in int, so the product does not overflow before the long
        // division.
        long deltaDays = deltaMiliSeconds / (24 * 60 * 60 * 1000);
        // Years are counted as 365-day blocks after removing one day: 730 days gives 729 / 365 =
        // 1, 731 gives 2. Zero days gives -1 / 365 = 0, since Java division truncates toward zero.
        int deltaYears = (int) ((deltaDays - 1) / 365);
        String yearsFmt = "";
        if (deltaYears > 0) {
            // The plural resource picks the grammatical form for the count and also receives it as
            // the format argument.
            yearsFmt = context.getResources().getQuantityString(R.plurals.prof_experience, deltaYears, deltaYears);
        } else {
            yearsFmt = context.getString(R.string.profile_experience_less_than_year);
        }
        return yearsFmt;
    }

    /**
     * Uses the same experience resources and the same 365-day arithmetic as
     * getExperienceInYearsFormatted.
     */
    public static String getAgeFormatted(Context context, String stringBirthDate) {
        return getExperienceInYearsFormatted(context, stringBirthDate);
    }

    /**
     * Parses yyyy-MM-dd as local midnight; returns null on failure, unlike dateStringToCalendar.
     */
    public static Date stringToDate(String stringDate) {
        Date result;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault());
        try {
            result = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static Date stringToDate(String stringDate, String format) {
        Date result;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            result = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Defaults to yyyy-MM-ddTHH:mm:ss without an offset, read in the device zone; failure leaves
     * the current time, as in dateStringToCalendar.
     */
    public static Calendar dateStringToCalendarWithTime(String stringDate) {
        return dateStringToCalendarWithTime(stringDate, FORMAT_DATE_TIME);
    }

    public static Calendar dateStringToCalendarWithTime(String stringDate, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        GregorianCalendar calendarDate = new GregorianCalendar();

        try {
            calendarDate.setTime(simpleDateFormat.parse(stringDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendarDate;
    }

    /**
     * Same pattern as dateStringToCalendarWithTime, but returns null on failure so callers can
     * detect it.
     */
    public static Date stringToDateNullable(String stringDate) {
        Date result;

        SimpleDateFormat sdf = new SimpleDateFormat(PSDateUtils.FORMAT_DATE_TIME);
        try {
            result = sdf.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Each calendar's fields are read in its own zone, so a calendar in another zone is compared
     * by its own wall-clock date against today in the device zone.
     */
    public static boolean isTodayCalendar(Calendar date) {
        Calendar today = new GregorianCalendar();
        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isTodayDate(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTime(date);
        return currentDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && currentDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Both year and day-of-year are compared after adding one day, so on 31 December a date on 1
     * January of the next year counts as tomorrow.
     */
    public static boolean isTomorrowDate(Date date) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, +1);
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTime(date);
        return currentDay.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                && currentDay.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Both calendars are rebuilt as midnight in the device zone from year, month and day, so time
     * of day is ignored: 10 March 23:00 against 10 March 08:00 returns true.
     */
    public static boolean isCalendarDateIsSameOrAfter(Calendar fromDate, Calendar toDate) {
        boolean result = false;
        Calendar fromDateTimeClear = new GregorianCalendar(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
        Calendar toDateTimeClear = new GregorianCalendar(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));

        if (fromDateTimeClear.getTimeInMillis() >= toDateTimeClear.getTimeInMillis()) {
            result = true;
        }

        return result;
    }

    /**
     * Computes the same thing as isCalendarDateIsSameOrAfter: only year, month and day are
     * compared, so two different times on one day return true.
     */
    public static boolean isCalendarDateTimeIsSameOrAfter(Calendar fromDate, Calendar toDate) {
        boolean result = false;
        Calendar fromDateTimeClear = new GregorianCalendar(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
        Calendar toDateTimeClear = new GregorianCalendar(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));

        if (fromDateTimeClear.getTimeInMillis() >= toDateTimeClear.getTimeInMillis()) {
            result = true;
        }

        return result;
    }

    public static String calendarToDateStringWithMonthName(Calendar calendarDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE_MONTH_NAME);
        String dateString = formatter.format(calendarDate.getTime());

        // Only the first character is upper-cased, which matters in locales whose abbreviated
        // month names are lowercase; the pattern's day stays zero-padded.
        return String.format("%s%s", dateString.substring(0, 1).toUpperCase(), dateString.substring(1));
    }

    /**
     * Removes every colon and reads what remains as an integer: 12:30 gives 1230 and 09:05 gives
     * 905. Non-digit text throws NumberFormatException, which is not caught here.
     */
    public static int getIntTimeFromStr(String timeValueStr) {
        int timeValue;
        String timeString = timeValueStr.replace(":", "");
        timeValue = Integer.parseInt(timeString);
        return timeValue;
    }

    public static int getIntDateFromCalendar(Calendar date) {
        int dateValue;
        int month = date.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based and used as is, so 15 March 2020 becomes 20200215; the
        // values still sort in calendar order, and the largest possible value, 99991131, fits in
        // int.
        String dateString = String.format("%d%02d%02d", date.get(Calendar.YEAR), month, date.get(Calendar.DAY_OF_MONTH));
        dateValue = Integer.parseInt(dateString);
        return dateValue;
    }

    public static Calendar getTodayCalendar() {
        return getCalendarByMiliseconds(System.currentTimeMillis());
    }

    public static Calendar getCalendarByMiliseconds(long miliseconds) {
        Calendar dateTime = new GregorianCalendar();
        dateTime.setTimeInMillis(miliseconds);
        return dateTime;
    }

    public static boolean isSameDates(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
                && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
                && date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isTwoCalendarEqualByDate(Calendar date1, Calendar date2) {
        if (date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH)
                && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
                && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)) {
            return true;
        }

        return false;
    }


    /**
     * A null argument yields false rather than an exception; both dates are split into fields in
     * the device zone.
     */
    public static boolean isTwoDateEqualByDay(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;

        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTime(date1);
        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTime(date2);

        if (calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return true;
        }

        return false;
    }

    /**
     * Same-day check through year and day-of-year, using the default calendar type for the device
     * locale.
     */
    public static boolean areDatesEqual(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        if (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return true;
        }

        return false;
    }

    /**
     * Counts calendar-month boundaries and ignores the day: 31 January to 1 February gives 1, and
     * March 2020 to February 2021 gives 12 + 1 - 2 = 11. The +1 and -1 on yearDelta cancel; an
     * earlier toDate gives a negative result.
     */
    public static int getMonthsInterval(Date fromDate, Date toDate) {
        int result;

        GregorianCalendar calendarFrom = new GregorianCalendar();
        calendarFrom.setTime(fromDate);
        GregorianCalendar calendarTo = new GregorianCalendar();
        calendarTo.setTime(toDate);

        int yearDelta = calendarTo.get(Calendar.YEAR) - calendarFrom.get(Calendar.YEAR) + 1;
        result = (yearDelta - 1) * 12 + calendarTo.get(Calendar.MONTH) - calendarFrom.get(Calendar.MONTH);

        return result;
    }

    /**
     * Matches day and month across years, e.g. an anniversary; a 29 February date matches only in
     * leap years.
     */
    public static boolean isTwoDateEqualByDayWithoutYear(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;

        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTime(date1);
        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTime(date2);

        if (calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)) {
            return true;
        }

        return false;
    }

    public static boolean isTwoDateEqualByMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;

        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTime(date1);
        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTime(date2);

        if (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return true;
        }

        return false;
    }

    /**
     * Builds a full date label whose order depends on the stored auth language: ru-RU
     * (case-insensitive) gives day month, year, e.g. 05 <month>, 2020, and other values give month
     * day, year. The month name is the full name in the default locale.
     */
    public static String getDayNameByCalendarForFoodDiary(Calendar calendar, Context context) {
        Calendar today = getTodayCalendar();
        Calendar yesterday = getTodayCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = getTodayCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat fmt = new SimpleDateFormat("MMMM");
        String monthString = fmt.format(calendar.getTime());
        String dayString;
        if (PSPreferences.getUserAuthLanguage(context, "ru-RU").equalsIgnoreCase("ru-RU")) {
            dayString = String.format("%02d %s, %d", calendar.get(Calendar.DAY_OF_MONTH), monthString, calendar.get(Calendar.YEAR));
        } else {
            dayString = String.format("%s %02d, %d", monthString, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
        }
        // Only one prefix is applied: today is checked first, then yesterday, then tomorrow; other
        // days keep the plain date.
        if (isTwoCalendarEqualByDate(today, calendar)) {
            dayString = context.getResources().getString(R.string.today) + ", " + dayString;
        } else if (isTwoCalendarEqualByDate(yesterday, calendar)) {
            dayString = context.getResources().getString(R.string.yesterday) + ", " + dayString;
        } else if (isTwoCalendarEqualByDate(tomorrow, calendar)) {
            dayString = context.getResources().getString(R.string.tomorrow) + ", " + dayString;
        }

        return dayString;
    }

    /**
     * Unlike the food diary label, no commas are used, and today or yesterday replace the whole
     * label instead of prefixing it; there is no tomorrow case.
     */
    public static String getGroupDateForActions(Calendar calendar, Context context) {
        String dayString;
        Calendar today = getTodayCalendar();
        Calendar yesterday = getTodayCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        SimpleDateFormat fmt = new SimpleDateFormat("MMMM");
        String monthString = fmt.format(calendar.getTime());
        if (PSPreferences.getUserAuthLanguage(context, "ru-RU").equalsIgnoreCase("ru-RU")) {
            dayString = String.format("%02d %s %d", calendar.get(Calendar.DAY_OF_MONTH), monthString, calendar.get(Calendar.YEAR));
        } else {
            dayString = String.format("%s %02d %d", monthString, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
        }
        if (isTwoCalendarEqualByDate(today, calendar)) {
            dayString = PSStringUtils.setInitCap(context.getResources().getString(R.string.today));
        } else if (isTwoCalendarEqualByDate(yesterday, calendar)) {
            dayString = PSStringUtils.setInitCap(context.getResources().getString(R.string.yesterday));
        }

        return dayString;
    }

    /**
     * Maps to ISO numbering, Monday 1 through Sunday 7, whatever the locale's first day is;
     * Calendar.SUNDAY itself is 1, so the raw field cannot be used directly. The result stays 0
     * only if DAY_OF_WEEK is none of the seven constants.
     */
    public static int getDayIndex(Calendar date) {
        int dayOfWeek = 0;
        switch (date.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayOfWeek = 1;
                break;
            case Calendar.TUESDAY:
                dayOfWeek = 2;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeek = 3;
                break;
            case Calendar.THURSDAY:
                dayOfWeek = 4;
                break;
            case Calendar.FRIDAY:
                dayOfWeek = 5;
                break;
            case Calendar.SATURDAY:
                dayOfWeek = 6;
                break;
            case Calendar.SUNDAY:
                dayOfWeek = 7;
                break;
        }

        return dayOfWeek;
    }

    /**
     * Reads the digits before the first colon: 08:30 gives 8, while :30, text without a colon, or
     * a non-numeric hour part such as x:30 give -1.
     */
    public static int getHoursFromTimeString(String time) {
        int result = -1;

        int delimiterPosition = time.indexOf(":");
        if (delimiterPosition > 0) {
            // ":" not first symbol - correct format
            String hoursString = time.substring(0, delimiterPosition);
            try {
                result = Integer.parseInt(hoursString);
            } catch (NumberFormatException ex) {
                result = -1; // wrong format
            }
        }

        return result;
    }

    /**
     * Reads everything after the first colon: 08:30 gives 30 and 8:3 gives 3, but 08:30:15 fails
     * on 30:15 and gives -1, as does a trailing colon.
     */
    public static int getMinutesFromTimeString(String time) {
        int result = -1;

        int delimiterPosition = time.indexOf(":");
        if (delimiterPosition > 0 && delimiterPosition < time.length() - 1) {
            // ":" not first symbol and not last symbol - correct format
            String minutesString = time.substring(delimiterPosition + 1);
            try {
                result = Integer.parseInt(minutesString);
            } catch (NumberFormatException ex) {
                result = -1; // wrong format
            }
        }

        return result;
    }

    /**
     * Converts an offset written after a plus sign into milliseconds; a missing plus, a plus at
     * position 0 or a minus sign all give 0. GMT+03:00 gives hours 3 and minutes 0, which is
     * 10800000.
     */
    public static int parseTimeZoneOffset(String timeZone) {
        int hours = 0;
        int minutes = 0;

        int plusSymbolPosition = timeZone.indexOf("+");

        if (plusSymbolPosition > 0) {
            try {

                if (plusSymbolPosition < timeZone.length()) {
                    String timeZoneValue = timeZone.substring(plusSymbolPosition + 1);

                    int colonSymbolPosition = timeZoneValue.indexOf(":");
                    // Without a colon the first two characters are taken as hours, so UTC+0530
                    // gives 5 hours and the minutes are dropped; UTC+5 throws inside the try,
                    // leaving hours at 0.
                    hours = Integer.parseInt(timeZoneValue.substring(0, colonSymbolPosition <= 0 ? 2 : colonSymbolPosition));

                    if (colonSymbolPosition > 0 && colonSymbolPosition < timeZone.length()) {
                        // Minutes are exactly the two characters after the colon; if that
                        // substring fails, as in GMT+03:0, the hours already parsed are kept and
                        // the minutes stay 0.
                        minutes = Integer.parseInt(timeZoneValue.substring(colonSymbolPosition + 1, colonSymbolPosition + 3));
                    }
                }

            } catch (Exception ex) {
                // Any parse or index failure is only printed, and the result is built from
                // whatever values were set before it.
                ex.printStackTrace();
            }
        }

        // convert in milliseconds
        return hours * 60 * 60 * 1000 + minutes * 60 * 1000;
    }

    /**
     * Same tick conversion and formatting as toStringFormat(long, String).
     */
    public static String toStringFormatFromPubnub(long dateTicks, String format) {
        Long milliseconds = dateTicks / 10000;

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date((milliseconds)));
    }

    /**
     * A null second date makes getAgeDate measure the age as of now.
     */
    public static int getAge(final Date birthDate) {
        return getAgeDate(birthDate, null);
    }

    /**
     * A null birthDate leaves the birthday at the current moment, which after the shift gives an
     * age of 0; a null beforeDate means now.
     */
    public static int getAgeDate(final Date birthDate, final Date beforeDate) {
        Calendar birthday = Calendar.getInstance();
        Calendar secondDate = Calendar.getInstance();
        if (birthDate != null) {
            birthday.setTime(birthDate);
        }
        if (beforeDate != null) {
            secondDate.setTime(beforeDate);
        }
        // Shifting the birthday back a day makes the year count rise on the birthday itself.
        // Example: born 2000-03-10 (shifted to 03-09). On 2020-03-10 the age is 20, and on
        // 2020-03-09 it is 19.
        birthday.add(Calendar.DATE, -1);

        int diff = secondDate.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        // Decrements when the shifted birthday has not yet passed this year. Someone born 29
        // February 2000 is shifted to 28 February, so in 2021 they are 20 on 28 February and 21 on
        // 1 March.
        if (secondDate.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (secondDate.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && secondDate.get(Calendar.DAY_OF_MONTH) <= birthday.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }

    /**
     * Counts month boundaries from startDate up to now, ignoring the day: 31 January to 1 February
     * is 1.
     */
    public static int getMonthsCount(final Date startDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        int diff = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        return diff;
    }

    /**
     * A negative daysCount moves backward; Calendar.add carries across month and year ends and
     * applies daylight-saving changes in the device zone.
     */
    public static Date addDays(final Date date, int daysCount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, daysCount);
        return calendar.getTime();
    }

    /**
     * Midnight of the first day of the locale's week: with Monday first, Wednesday 4 March 2020
     * 15:00 gives Monday 2 March 00:00:00.000, and with Sunday first it gives Sunday 1 March.
     */
    public static Date getCalendarStartWeek(Date fromDate) {
        GregorianCalendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(fromDate);

        dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateCalendar.set(Calendar.MINUTE, 0);
        dateCalendar.set(Calendar.SECOND, 0);
        dateCalendar.set(Calendar.MILLISECOND, 0);

        // recompute the fields before the day of week is set
        dateCalendar.get(Calendar.DAY_OF_WEEK);
        dateCalendar.set(Calendar.DAY_OF_WEEK, dateCalendar.getFirstDayOfWeek());

        return dateCalendar.getTime();
    }

    public static Date getCalendarEndWeek(Date fromDate) {
        GregorianCalendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(fromDate);

        dateCalendar.set(Calendar.HOUR_OF_DAY, 23);
        dateCalendar.set(Calendar.MINUTE, 59);
        dateCalendar.set(Calendar.SECOND, 59);
        dateCalendar.set(Calendar.MILLISECOND, 999);

        // recompute the fields before the day of week is set
        dateCalendar.get(Calendar.DAY_OF_WEEK);
        // Same week start as getCalendarStartWeek, then 6 days later at 23:59:59.999; add carries
        // into the next year when the week spans it.
        dateCalendar.set(Calendar.DAY_OF_WEEK, dateCalendar.getFirstDayOfWeek());
        dateCalendar.add(Calendar.DAY_OF_YEAR, 6);

        return dateCalendar.getTime();
    }

    /**
     * Clears every time field, including milliseconds, leaving local midnight of the same day.
     */
    public static Date getCalendarStartDay(Date fromDate) {
        GregorianCalendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(fromDate);

        dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateCalendar.set(Calendar.MINUTE, 0);
        dateCalendar.set(Calendar.SECOND, 0);
        dateCalendar.set(Calendar.MILLISECOND, 0);

        return dateCalendar.getTime();
    }

    /**
     * 23:59:59.999 on the same local day, the inclusive upper bound that pairs with
     * getCalendarStartDay.
     */
    public static Date getCalendarEndDay(Date fromDate) {
        GregorianCalendar dateCalendar = new GregorianCalendar();
        dateCalendar.setTime(fromDate);

        dateCalendar.set(Calendar.HOUR_OF_DAY, 23);
        dateCalendar.set(Calendar.MINUTE, 59);
        dateCalendar.set(Calendar.SECOND, 59);
        dateCalendar.set(Calendar.MILLISECOND, 999);

        return dateCalendar.getTime();
    }

    /**
     * Formats the local hour and minute as HH:mm.
     */
    public static String dateToTimeString(Date fromDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_TIME_SHORT);
        return formatter.format(fromDate);
    }

    public static String getDateStringWithWeekDayName(Date date) {
        String dateStr = PSDateUtils.dateToDateString(date, PSDateUtils.FORMAT_DATE_WITH_WEEKDAY_NAME);
        StringBuilder dateSb = new StringBuilder(dateStr);
        // Upper-cases only the first character, which turns a lowercase leading day or month text
        // into a capital; for a leading digit, as in the pattern's example, the text is unchanged.
        dateSb.replace(0, 1, String.valueOf(dateStr.charAt(0)).toUpperCase());

        return dateSb.toString();
    }
}
