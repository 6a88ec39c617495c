/*
 * Opens and versions the app's SQLite database, which holds dictionary, chat history, calendar
 * event and file tag tables. Schema changes are numbered steps doUpdateV2 to doUpdateV15: onCreate
 * runs all of them in order, and onUpgrade runs the ones newer than the installed version. One
 * shared helper is handed out by getInstanse and reference-counted by close, so every getInstanse
 * call must be paired with exactly one close. Static helpers map dictionary keys or request URLs
 * to table names and to last-modified values kept in PSPreferences.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;

@SuppressLint("DefaultLocale")
public class DBClass extends SQLiteOpenHelper {
	private Context mContext;
	/**
	 * The three dictionary tables share one layout: a numeric id, a title and an order value
	 * stored as text.
	 */
	private String mCreateTableQualification = "create table IF NOT EXISTS TQualification ( fk_id integer, fc_title text, fn_order text );";
	private String mCreateTableSpecialization = "create table IF NOT EXISTS TSpecialization ( fk_id integer, fc_title text, fn_order text );";
	private String mCreateTableLanguage = "create table IF NOT EXISTS TLanguage ( fk_id integer, fc_title text, fn_order text );";
	/**
	 * Base chat layout; steps V5 to V8 later add fc_channel_name, fk_message_type, fc_user_id and
	 * fc_message_id to it.
	 */
	private String mCreateTableChatHistory = "create table IF NOT EXISTS TChatHistory ( fk_id integer, fk_request_id integer, fc_message text, fc_member_id text, fk_timestamp integer );";
	/**
	 * Calendar table as first created in V9; V10 adds fk_reception_plan, and V11 and V12 index
	 * fk_timestamp and fk_event_id.
	 */
	private String mCreateTableCalendarEvents = "create table IF NOT EXISTS " + PSTableCalendarEvents.TABLE_NAME + " ( fk_timestamp integer, fk_id integer, fc_entity_id text, fc_header text, fc_description text, fc_event_time text, fc_event_type text, fk_event_id integer, fl_is_event_finished integer, fl_is_notification_group integer );";
	/**
	 * File tags reuse the dictionary layout of id, title and order.
	 */
	private String mCreateTableFileTags = "create table IF NOT EXISTS " + PSTable.TABLENAME_TAGS + " ( fk_id integer, fc_title text, fn_order text );";

	/* additional columns for chat table */
	private String mAddChannelColumnToChatTable = "ALTER TABLE TChatHistory ADD COLUMN fc_channel_name TEXT";
	/**
	 * ADD COLUMN fails if the column already exists, so each of these may run only once per
	 * database, which onUpgrade enforces through oldVersion.
	 */
	private String mAddTypeColumnToChatTable = "ALTER TABLE TChatHistory ADD COLUMN fk_message_type INTEGER";
	private String mAddUserIdColumnToChatTable = "ALTER TABLE TChatHistory ADD COLUMN fc_user_id TEXT";
	private String mAddMessageIdColumnToChatTable = "ALTER TABLE TChatHistory ADD COLUMN fc_message_id TEXT";

	private String mAddReceptionPlanColumnToCalendarTable = "ALTER TABLE  " + PSTableCalendarEvents.TABLE_NAME + " ADD COLUMN fk_reception_plan integer";
	/**
	 * Unlike the CREATE TABLE statements these have no IF NOT EXISTS, so they too may run only
	 * once.
	 */
	private String mAddIndexToTimestampToCalendarEvent = "CREATE INDEX fk_timestamp_index ON TCalendarEvents (fk_timestamp)";
	private String mAddIndexToEventIdToCalendarEvent = "CREATE INDEX fk_event_id_index ON TCalendarEvents (fk_event_id)";


	/**
	 * Shared helper, replaced with a fresh one whenever mConnectionCount has dropped to zero.
	 */
	private static DBClass mInstance;

	/**
	 * Хранит текущую версию базы данных. При каждом обновлении увлеличиваем ее на 1
	 */
	private static final int DB_VERSION = 15;

	/**
	 * Счетчик подключений для синхронизации
	 */
	private static int mConnectionCount = 0;

	/**
	 * Название базы данных
	 */
	private final static String DBNAME = "com.medotrade.patientservice";

	/**
	 * Matches a case-insensitive substring, so a bare table key or a full path both work; a key
	 * matching neither name stores nothing.
	 */
	@SuppressWarnings("SameParameterValue")
	public static void setDictionaryTableLastModifiedByKey(Context ctx, String strTable, String lastModified) {
		if (strTable.toLowerCase().contains("specializations")) {
			PSPreferences.setSpecializationLastModified(ctx, lastModified);
		} else if (strTable.toLowerCase().contains("qualifications")) {
			PSPreferences.setQualificationLastModified(ctx, lastModified);
		}
	}

	/**
	 * Only strings containing 'dictionary/specializations' or 'dictionary/qualifications' match; a
	 * URL ending in dictionary/languages, for example, stores nothing.
	 */
	public static void setDictionaryTableLastModifiedByUrl(Context ctx, String strUrl, String lastModified) {
		if (strUrl.toLowerCase().contains("dictionary/specializations")) {
			PSPreferences.setSpecializationLastModified(ctx, lastModified);
		} else if (strUrl.toLowerCase().contains("dictionary/qualifications")) {
			PSPreferences.setQualificationLastModified(ctx, lastModified);
		}
	}

	/**
	 * Returns an empty string unless strKey contains 'dictionary/specializations' or
	 * 'dictionary/qualifications', so a bare 'specializations' key yields an empty string.
	 */
	public static String getDictionaryTableLastModifiedByKey(Context ctx, String strKey) {
		String result = "";
		if (strKey.toLowerCase().contains("dictionary/specializations")) {
			result = PSPreferences.getSpecializationLastModified(ctx);
		} else if (strKey.toLowerCase().contains("dictionary/qualifications")) {
			result = PSPreferences.getQualificationLastModified(ctx);
		}
		return result;
	}

	/**
	 * Event last-modified values are kept per event type in PSPreferences; this getter and the
	 * setter below just forward to it.
	 */
	public static String getEventsTableLastModifiedByKey(Context ctx, String eventType) {
		return PSPreferences.getEventsTableLastModifiedByKey(ctx, eventType);
	}

	public static void setEventsTableLastModifiedByKey(Context ctx, @SuppressWarnings("SameParameterValue") String eventType, String lastModified) {
		PSPreferences.setEventsTableLastModifiedByKey(ctx, eventType, lastModified);
	}

	/**
	 * Checks run in order and the first match wins; anything unmatched falls back to TLanguage.
	 * For example 'fileTags' lowercases to 'filetags', contains 'tag' and maps to TFileTags, while
	 * 'dictionary/languages' reaches the fallback.
	 */
	public static String getDictionaryTableNameByKey(String strKey) {
		String result;
		if (strKey.toLowerCase().contains("specializations")) {
			result = "TSpecialization";
		} else if (strKey.toLowerCase().contains("qualifications")) {
			result = "TQualification";
		} else if (strKey.toLowerCase().contains("tag")) {
			result = PSTable.TABLENAME_TAGS;
		} else {
			result = "TLanguage";
		}
		return result;
	}

	/**
	 * Synchronized on the class, the same lock close takes, so count changes never interleave.
	 * Each call adds one connection. Trace: two callers get the helper (count 2); the first close
	 * drops it to 1 and leaves the database open, the second drops it to 0 and closes it, and the
	 * next call builds a new helper.
	 */
	public synchronized static DBClass getInstanse(Context context) {
		if (mInstance == null || mConnectionCount == 0) {
			mInstance = new DBClass(context);
		}
		mConnectionCount++;
		return mInstance;
	}

	/**
	 * A helper built directly is not counted, yet its close still decrements the shared counter.
	 */
	public DBClass(Context context) {
		super(context, DBNAME, null, DB_VERSION);
		mContext = context;
	}

	/**
	 * Fresh database: every step runs in order, since each ALTER and index step needs the table an
	 * earlier step created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		doUpdateV2(db);
		doUpdateV3(db);
		doUpdateV4(db);
		doUpdateV5(db);
		doUpdateV6(db);
		doUpdateV7(db);
		doUpdateV8(db);
		doUpdateV9(db);
		doUpdateV10(db);
		doUpdateV11(db);
		doUpdateV12(db);
		doUpdateV13(db);
		doUpdateV14(db);
		doUpdateV15(db);
	}

	/**
	 * Steps V2 to V4 run on every upgrade whatever oldVersion is; their CREATE TABLE IF NOT EXISTS
	 * statements change nothing when the table exists. Later steps are gated on oldVersion.
	 * Example: upgrading from 9 to 15 runs V2 to V4, then V10 to V15.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > 1) {
			doUpdateV2(db);
		}
		if (newVersion > 2) {
			doUpdateV3(db);
		}
		if (newVersion > 3) {
			doUpdateV4(db);
		}
		if (newVersion > 4 && oldVersion < 5) {
			doUpdateV5(db);
		}
		if (newVersion > 5 && oldVersion < 6) {
			doUpdateV6(db);
		}
		if (newVersion > 6 && oldVersion < 7) {
			doUpdateV7(db);
		}
		if (newVersion > 7 && oldVersion < 8) {
			doUpdateV8(db);
		}
		if (newVersion > 8 && oldVersion < 9) {
			doUpdateV9(db);
		}
		if (newVersion > 9 && oldVersion < 10) {
			doUpdateV10(db);
		}
		if (newVersion > 10 && oldVersion < 11) {
			doUpdateV11(db);
		}
		if (newVersion > 11 && oldVersion < 12) {
			doUpdateV12(db);
		}
		if (newVersion > 12 && oldVersion < 13) {
			doUpdateV13(db);
		}
		if (newVersion > 13 && oldVersion < 14) {
			doUpdateV14(db);
		}
		if (newVersion > 14 && oldVersion < 15) {
			doUpdateV15(db);
		}
	}

	@Override
	public synchronized void close() {
		// Takes the class lock as well so the decrement is serialized with getInstanse; the
		// database closes only when the last counted user releases it.
		synchronized (DBClass.class) {
			mConnectionCount--;
			if (mConnectionCount == 0) {
				super.close();
			}
		}
	}

	/**
	 * Создаем таблицы по квалификациям, специализациям и языкам
	 * @param db - база данных
	 */
	private void doUpdateV2(SQLiteDatabase db) {
		db.execSQL(mCreateTableQualification);
		db.execSQL(mCreateTableSpecialization);
		db.execSQL(mCreateTableLanguage);
	}

	/**
	 * Создаем таблицу по языкам
	 * @param db - база данных
	 */
	private void doUpdateV3(SQLiteDatabase db) {
		// Repeats V2's language table; IF NOT EXISTS makes it a no-op where the table already
		// exists.
		db.execSQL(mCreateTableLanguage);
	}

	private void doUpdateV4(SQLiteDatabase db) {
		db.execSQL(mCreateTableChatHistory);
	}

	private void doUpdateV5(SQLiteDatabase db) {
		db.execSQL(mAddChannelColumnToChatTable);
	}

	private void doUpdateV6(SQLiteDatabase db) {
		db.execSQL(mAddTypeColumnToChatTable);
	}

	private void doUpdateV7(SQLiteDatabase db) {
		db.execSQL(mAddUserIdColumnToChatTable);
	}

	private void doUpdateV8(SQLiteDatabase db) {
		db.execSQL(mAddMessageIdColumnToChatTable);
	}

	private void doUpdateV9(SQLiteDatabase db) {
		db.execSQL(mCreateTableCalendarEvents);
	}

	private void doUpdateV10(SQLiteDatabase db){
		db.execSQL(mAddReceptionPlanColumnToCalendarTable);
	}

	private void doUpdateV11(SQLiteDatabase db){
		db.execSQL(mAddIndexToTimestampToCalendarEvent);
	}

	private void doUpdateV12(SQLiteDatabase db){
		db.execSQL(mAddIndexToEventIdToCalendarEvent);
	}

	private void doUpdateV13(SQLiteDatabase db) {
		db.execSQL(mCreateTableFileTags);
	}

	/**
	 * Versions 14 and 15 change no schema, so these steps execute nothing.
	 */
	private void doUpdateV14(SQLiteDatabase db){}

	private void doUpdateV15(SQLiteDatabase db){}
}
