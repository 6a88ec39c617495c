/*
 * Maps rows of TChatHistory to objects. Four static readers differ only in their filter (none,
 * request id, channel name, or both), and each builds an array sized by the cursor's row count,
 * returning a zero-length array when nothing matches. A second constructor loads one row by fk_id
 * from an open database. Saving is inherited from PSTable, which turns the public prefixed fields
 * into column values and updates the row with the same fk_id or inserts it; getTableName supplies
 * the table for that.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PSTableChatHistory extends PSTable {
    /**
     * Private, so other code reaches the table name only through these methods or getTableName.
     */
    private static final String TABLE_NAME = "TChatHistory";

    /**
     * Public fields with fk_ and fc_ prefixes are written by PSTable.getContentValues through
     * reflection; fk_message_type is an int, read there with Field.getLong, which widens it.
     */
    public int fk_message_type;
    public long fk_request_id;
	public String fc_message_id;
	public String fc_message;
	public String fc_channel_name;
	public String fc_user_id;
	public long fk_timestamp;

	/**
	 * Получение всех сохраненных сообщений
	 * @param db - база данных
	 * @return - все сообщения из базы данных
	 */
	public static PSTableChatHistory[] getAllItems(SQLiteDatabase db) {
		// Zero-length default, returned when the table is empty, so callers never get null.
		PSTableChatHistory[] result = new PSTableChatHistory[0];
		Cursor c = db.query(PSTableChatHistory.TABLE_NAME, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			// Sized from getCount, so index reaches at most length minus one.
			result = new PSTableChatHistory[c.getCount()];
			// Indices are looked up by name once, before the loop; getColumnIndex returns -1 for a
			// column the table lacks.
			int fkIdColumn = c.getColumnIndex("fk_id");
			int fcEventIdColumn = c.getColumnIndex("fc_message_id");
			int fkRequestIdColumn = c.getColumnIndex("fk_request_id");
			int fcMessageColumn = c.getColumnIndex("fc_message");
			int fcUserIdColumn = c.getColumnIndex("fc_user_id");
			int fcChannelNameColumn = c.getColumnIndex("fc_channel_name");
			int fkTimestampColumn = c.getColumnIndex("fk_timestamp");
			int fkMessageColumn = c.getColumnIndex("fk_message_type");

			int index = 0;
			do {
				// Values are passed in the constructor's order: id, message id, request id,
				// message, user id, channel, timestamp, type.
				PSTableChatHistory item = new PSTableChatHistory(c.getLong(fkIdColumn), c.getString(fcEventIdColumn), c.getLong(fkRequestIdColumn),
						c.getString(fcMessageColumn), c.getString(fcUserIdColumn), c.getString(fcChannelNameColumn),
						c.getLong(fkTimestampColumn), c.getInt(fkMessageColumn));
				result[index] = item;
				index ++;
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Получение сообщений сохраненной заявки
	 * @param db - база данных
	 * @param requestId - идентификатор заявки
	 * @return - сообщения из базы данных, соответствующие заявке
	 */
	public static PSTableChatHistory[] getRequestItems(SQLiteDatabase db, long requestId) {
		PSTableChatHistory[] result = new PSTableChatHistory[0];
		// requestId is bound as its decimal string, e.g. 42 becomes '42'.
		Cursor c = db.query(PSTableChatHistory.TABLE_NAME, null, "fk_request_id = ?", new String[]{String.valueOf(requestId)}, null, null, null);
		if (c.moveToFirst()) {
			result = new PSTableChatHistory[c.getCount()];
			int fkIdColumn = c.getColumnIndex("fk_id");
			int fcEventIdColumn = c.getColumnIndex("fc_message_id");
			int fkRequestIdColumn = c.getColumnIndex("fk_request_id");
			int fcMessageColumn = c.getColumnIndex("fc_message");
			int fcUserIdColumn = c.getColumnIndex("fc_user_id");
			int fcChannelNameColumn = c.getColumnIndex("fc_channel_name");
			int fkTimestampColumn = c.getColumnIndex("fk_timestamp");
			int fkMessageColumn = c.getColumnIndex("fk_message_type");

			int index = 0;
			do {
				PSTableChatHistory item = new PSTableChatHistory(c.getLong(fkIdColumn), c.getString(fcEventIdColumn), c.getLong(fkRequestIdColumn),
						c.getString(fcMessageColumn), c.getString(fcUserIdColumn), c.getString(fcChannelNameColumn),
						c.getLong(fkTimestampColumn), c.getInt(fkMessageColumn));
				result[index] = item;
				index ++;
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Получение сообщений сохраненного канала
	 * @param db - база данных
	 * @param channelName - наименование канала
	 * @return - сообщения из базы данных, соответствующие каналу
	 */
	public static PSTableChatHistory[] getChannelItems(SQLiteDatabase db, String channelName) {
		PSTableChatHistory[] result = new PSTableChatHistory[0];
		// Exact, case-sensitive match on fc_channel_name under SQLite's default comparison.
		Cursor c = db.query(PSTableChatHistory.TABLE_NAME, null, "fc_channel_name = ?", new String[]{channelName}, null, null, null);
		if (c.moveToFirst()) {
			result = new PSTableChatHistory[c.getCount()];
			int fkIdColumn = c.getColumnIndex("fk_id");
			int fcEventIdColumn = c.getColumnIndex("fc_message_id");
			int fkRequestIdColumn = c.getColumnIndex("fk_request_id");
			int fcMessageColumn = c.getColumnIndex("fc_message");
			int fcUserIdColumn = c.getColumnIndex("fc_user_id");
			int fcChannelNameColumn = c.getColumnIndex("fc_channel_name");
			int fkTimestampColumn = c.getColumnIndex("fk_timestamp");
			int fkMessageColumn = c.getColumnIndex("fk_message_type");

			int index = 0;
			do {
				PSTableChatHistory item = new PSTableChatHistory(c.getLong(fkIdColumn), c.getString(fcEventIdColumn), c.getLong(fkRequestIdColumn),
						c.getString(fcMessageColumn), c.getString(fcUserIdColumn), c.getString(fcChannelNameColumn),
						c.getLong(fkTimestampColumn), c.getInt(fkMessageColumn));
				result[index] = item;
				index ++;
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Получение сообщений через запрос к базе данных
	 * @param db - база данных
	 * @param requestId - идентификатор заявки
	 * @param channelName - наименование канала
	 * @return - сообщения из базы данных, соответствующие каналу и заявке
	 */
	public static PSTableChatHistory[] getItemsForChannelRequest(SQLiteDatabase db, long requestId, String channelName) {
		PSTableChatHistory[] result = new PSTableChatHistory[0];
		// Both conditions must hold; rows are then built the same way as in getAllItems.
		Cursor c = db.query(PSTableChatHistory.TABLE_NAME, null, "fk_request_id = ? AND fc_channel_name = ?", new String[]{String.valueOf(requestId), channelName}, null, null, null);
		if (c.moveToFirst()) {
			result = new PSTableChatHistory[c.getCount()];
			int fkIdColumn = c.getColumnIndex("fk_id");
			int fcEventIdColumn = c.getColumnIndex("fc_message_id");
			int fkRequestIdColumn = c.getColumnIndex("fk_request_id");
			int fcMessageColumn = c.getColumnIndex("fc_message");
			int fcUserIdColumn = c.getColumnIndex("fc_user_id");
			int fcChannelNameColumn = c.getColumnIndex("fc_channel_name");
			int fkTimestampColumn = c.getColumnIndex("fk_timestamp");
			int fkMessageColumn = c.getColumnIndex("fk_message_type");

			int index = 0;
			do {
				PSTableChatHistory item = new PSTableChatHistory(c.getLong(fkIdColumn), c.getString(fcEventIdColumn), c.getLong(fkRequestIdColumn),
						c.getString(fcMessageColumn), c.getString(fcUserIdColumn), c.getString(fcChannelNameColumn),
						c.getLong(fkTimestampColumn), c.getInt(fkMessageColumn));
				result[index] = item;
				index ++;
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Empty instance for callers that fill the fields themselves before saving.
	 */
	public PSTableChatHistory(){}

    /**
     * The second argument is stored as fc_message_id.
     */
    public PSTableChatHistory(long fkId, String eventId, long fkRequestId, String message, String userId,
							  String channelName, long timestamp, int messageType) {
        fk_id = fkId;
        fc_message_id = eventId;
        fk_request_id = fkRequestId;
        fc_message = message;
        fc_user_id = userId;
        fc_channel_name = channelName;
        fk_timestamp = timestamp;
        fk_message_type = messageType;

    }

    /**
     * Reads the row with the given fk_id. If none exists every field keeps its default, so fk_id
     * stays 0 rather than fkId. The cursor is closed either way.
     */
    public PSTableChatHistory(long fkId, SQLiteDatabase database) {
        String selection = "fk_id" + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(fkId) };
        // getTableName resolves to this class's override, so the query targets TChatHistory even
        // from inside the constructor.
        Cursor cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, null);
		// Placeholders only, overwritten when a row is found.
		int fkIdColumn = 0;
		int fkRequestIdColumn = 0;
		int fcMessageColumn = 0;
		int fcUserIdColumn = 0;
		int fcChannelNameColumn = 0;
		int fkTimestampColumn = 0;
		int fkMessageColumn = 0;
		if (cursor.moveToFirst()) {
			fkIdColumn = cursor.getColumnIndex("fk_id");
			fkRequestIdColumn = cursor.getColumnIndex("fk_request_id");
			fcMessageColumn = cursor.getColumnIndex("fc_message");
			fcUserIdColumn = cursor.getColumnIndex("fc_user_id");
			fcChannelNameColumn = cursor.getColumnIndex("fc_channel_name");
			fkTimestampColumn = cursor.getColumnIndex("fk_timestamp");
			fkMessageColumn = cursor.getColumnIndex("fk_message_type");

			this.fk_id = cursor.getLong(fkIdColumn);
			// The fc_message_id index is looked up inline instead of through a local.
			this.fc_message_id = cursor.getString(cursor.getColumnIndex("fc_message_id"));
			this.fk_request_id = cursor.getLong(fkRequestIdColumn);
			this.fc_message = cursor.getString(fcMessageColumn);
			this.fc_user_id = cursor.getString(fcUserIdColumn);
			this.fc_channel_name = cursor.getString(fcChannelNameColumn);
			this.fk_timestamp = cursor.getLong(fkTimestampColumn);
			this.fk_message_type = cursor.getInt(fkMessageColumn);

		}
		cursor.close();
	}

	/**
	 * Supplies the table name to PSTable.doSaveToDB(SQLiteDatabase), which updates or inserts by
	 * fk_id.
	 */
	@Override
	protected String getTableName() {
    	return TABLE_NAME;
	}
}
