/*
 * Maps rows of TCalendarEvents to objects and back. The full constructor derives fk_timestamp from
 * fc_event_time and sets the notification-group flag from the event type, and parseEventsCursor
 * rebuilds rows through that same constructor. Readers select by an inclusive timestamp range and
 * optionally by that flag, ordered by fk_timestamp, and doClearDB deletes by the same range.
 * Saving always inserts a new row instead of the base class's update-or-insert by fk_id.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class PSTableCalendarEvents extends PSTable {

	/** Наименование таблицы */
	public static final String TABLE_NAME = "TCalendarEvents";

	/**
	 * Epoch milliseconds taken from fc_event_time; every range query and delete filters on it.
	 */
	public long fk_timestamp;
	public String fc_entity_id;
	public String fc_header;
	public String fc_description;
	public String fc_event_time;
	public String fc_event_type;
	public long fk_event_id;
	/**
	 * Flags held as 0 or 1 bytes, written by PSTable.getContentValues through the fl_ prefix.
	 */
	public byte fl_is_event_finished;
	public byte fl_is_notification_group;
	public long fk_reception_plan;

	/**
	 * Empty instance; every field stays at 0 or null.
	 */
	public PSTableCalendarEvents() {}

	public PSTableCalendarEvents(long eventId, String entityId, String header, String description,
								 String eventTime, String eventType, long entityEventId, long receptionPlan,
								 boolean isEventFinished) {
		fk_id = eventId;
		fc_entity_id = entityId;
		fc_header = header;
		fc_description = description;
		fc_event_time = eventTime;
		fc_event_type = eventType;
		fk_event_id = entityEventId;
		fk_reception_plan = receptionPlan;
		fl_is_event_finished = (byte) (isEventFinished ? 1 : 0);
		// Parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ, so eventTime must carry seconds and a
		// numeric zone offset.
		fk_timestamp = PSDateUtils.dateStringToCalendar(eventTime, "yyyy-MM-dd'T'HH:mm:ssZ").getTimeInMillis();

		// Only Appointment and Medicine set the group flag; any other type, null included, leaves
		// it at 0.
		if (Objects.equals(eventType, "Appointment") || Objects.equals(eventType, "Medicine")) {
			fl_is_notification_group = 1;
		}
	}

	/**
	 * Получение курсора с событиями, подходящими условиям поиска
	 * @param db - база данных
	 * @param eventType - тип события ("Notification" или другой)
	 * @param dateFrom - дата начала периода
	 * @param dateTo - дата конца периода
	 * @return - курсор с событиями
	 */
	public static Cursor getEventsCursor(SQLiteDatabase db, String eventType, Date dateFrom, Date dateTo) {
		// Both bounds are inclusive. A null or empty eventType skips the flag filter;
		// 'Notification' selects flag 1 rows, i.e. those built as Appointment or Medicine, and any
		// other non-empty value selects flag 0 rows. The caller owns the returned cursor and must
		// close it.
		String[] args;
		String startTimestamp = String.valueOf(dateFrom.getTime());
		String endTimestamp = String.valueOf(dateTo.getTime());
		String selection = "fk_timestamp >= ? AND fk_timestamp <= ?";
		if (eventType != null && !eventType.isEmpty()) {
			args = new String[] {startTimestamp, endTimestamp, String.valueOf(eventType.equals("Notification") ? 1 : 0)};
			selection += " AND fl_is_notification_group = ?";
		} else {
			args = new String[] {startTimestamp, endTimestamp};
		}
		return db.query(TABLE_NAME, null, selection, args, null, null, "fk_timestamp");
	}

	/**
	 * Получение событий, подходящих условиям поиска
	 * @param db - база данных
	 * @param eventType - тип события ("Notification" или другой)
	 * @param dateFrom - дата начала периода
	 * @param dateTo - дата конца периода
	 * @return - список событий
	 */
	public static ArrayList<PSTableCalendarEvents> getEvents(SQLiteDatabase db, String eventType, Date dateFrom, Date dateTo) {
		Cursor c = getEventsCursor(db, eventType, dateFrom, dateTo);
		ArrayList<PSTableCalendarEvents> result = parseEventsCursor(c);
		// parseEventsCursor leaves the cursor open, so it is closed here once the list is built.
		c.close();
		return result;
	}

	/**
	 * Парсинг курсора в массив событий
	 * @param c - курсор
	 * @return - массив событий
	 */
	public static ArrayList<PSTableCalendarEvents> parseEventsCursor(Cursor c) {
		ArrayList<PSTableCalendarEvents> list = new ArrayList<>();
		// Indices are resolved once; fk_timestamp and fl_is_notification_group are not read
		// because the constructor recomputes them from the event time and type.
		int fkIdColumn = c.getColumnIndex("fk_id");
		int fcEntityIdColumn = c.getColumnIndex("fc_entity_id");
		int fcHeaderColumn = c.getColumnIndex("fc_header");
		int fcDescriptionColumn = c.getColumnIndex("fc_description");
		int fcEventTimeColumn = c.getColumnIndex("fc_event_time");
		int fcEventTypeColumn = c.getColumnIndex("fc_event_type");
		int fkEventIdColumn = c.getColumnIndex("fk_event_id");
		int fkReceptionPlanColumn = c.getColumnIndex("fk_reception_plan");
		int flIsEventFinishedColumn = c.getColumnIndex("fl_is_event_finished");

		// An empty cursor yields an empty list.
		if (c.moveToFirst()) {
			do {
				// A stored fl_is_event_finished of 1 becomes true, any other value false.
				PSTableCalendarEvents event = new PSTableCalendarEvents(c.getLong(fkIdColumn), c.getString(fcEntityIdColumn), c.getString(fcHeaderColumn),
						c.getString(fcDescriptionColumn), c.getString(fcEventTimeColumn), c.getString(fcEventTypeColumn), c.getLong(fkEventIdColumn), c.getLong(fkReceptionPlanColumn),
						c.getInt(flIsEventFinishedColumn) == 1);
				list.add(event);
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * Overrides the base upsert: each call inserts, so saving the same event twice stores two
	 * rows. Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
	 */
	@Override
	public long doSaveToDB(SQLiteDatabase db) {
		return db.insert(this.getTableName(), null, getContentValues());
	}

	/**
	 * Deletes events whose fk_timestamp lies in the inclusive range and returns the number of rows
	 * removed.
	 */
	public static long doClearDB(SQLiteDatabase db, Date dateFrom, Date dateTo) {
		return db.delete(TABLE_NAME, "fk_timestamp >= ? and fk_timestamp <= ?", new String[] {String.valueOf(dateFrom.getTime()), String.valueOf(dateTo.getTime())});
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
