/*
 * Caches server data in the local SQLite store reached through DBClass: dictionary entries,
 * calendar events and chat history, each handled by its own PSTable class. The key methods build
 * the strings that split dictionary and notification caches, so a caller passes the same key to a
 * put method and to the matching getter. Each database method gets the helper from
 * DBClass.getInstanse, opens a readable or writable database, hands the work to a PSTable class
 * and closes the helper in finally. The mapping methods convert between table rows and API models
 * without touching the database.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventDataModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Calendar.CalendarEventModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.PersonFio;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableCalendarEvents;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableChatHistory;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.IActionDone;

public class PSCacheHelper {

    //region Properties
    private static final String ROOT_KEY = "http://dev.example:23338/tmc-dev/api/v1/";
    //endregion

    //region Keys
    public static String getEventsNotificationsByPeriodKey(Date dateFrom, Date dateTo) {
        // Appends the period string from PSDateUtils.datesToPeriodString, so different date ranges
        // can be cached under separate keys.
        return "https://service.example:9000/tmc/app/api/calendar/by-period/notifications/" + PSDateUtils.datesToPeriodString(dateFrom, dateTo);
    }

    /**
     * The only key built from ROOT_KEY; the other keys carry a full prefix of their own.
     */
    public static String getDictionaryExistSpecializationKeyForDoctor() {
        return ROOT_KEY + "dictionary/existspecializations";
    }
    public static String getDictionaryExistSpecializationKeyForPatient() {
        return "https://service.example:9000/tmc/app/api/dictionary/existspecializations";
    }

    /**
     * Returns the same string as the patient variant below, so both roles read and write the same
     * cached dictionary rows.
     */
    public static String getDictionarySpecializationsRequestsKeyForDoctor() {
        return "https://service.example:9000/tmc/app/api/dictionary/specializations";
    }
    public static String getDictionarySpecializationsRequestsKeyForPatient() {
        return "https://service.example:9000/tmc/app/api/dictionary/specializations";
    }

    public static String getFileDictionaryTagsKeyForPatient() {
        return "https://service.example:9000/RHSFileServer/api/dictionary/tags";
    }
    //endregion

    //region Dictionary
    public static PSTableDictionary[] putDictionaryTable(Context context, String key, ArrayList<DictionaryModel> items) {
        // Each input model is wrapped, saved under key and added to the result. If a
        // SQLiteException occurs, the loop stops and only the items gathered before it are
        // returned.
        ArrayList<PSTableDictionary> itemsTable = new ArrayList<>();
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (DictionaryModel item : items) {
                PSTableDictionary tableItem = new PSTableDictionary(item.Id, item.Title);
                long rowID = tableItem.doSaveToDB(db, key);
                // A row id below 1 means the insert failed. It is only logged, and the item is
                // still returned, so the array can hold items that were never stored.
                if (rowID < 1) {
                    Log.d("ERROR DICTIONARY INSERT", String.format("ERROR - %d", rowID));
                }
                itemsTable.add(tableItem);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return itemsTable.toArray(new PSTableDictionary[itemsTable.size()]);
    }

    public static PSTableDictionary[] getDictionaryTable(Context context, String key) {
        // Starts as an empty array so a SQLiteException yields no items instead of null.
        PSTableDictionary[] items = new PSTableDictionary[0];
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            items = PSTableDictionary.getItems(db, key);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return items;
    }

    public static PSTableDictionary getDictionaryTableItemByID(Context context, String key, long itemId) {
        PSTableDictionary item = null;
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Uses the PSTableDictionary constructor that takes the id, database and key. A
            // SQLiteException leaves the result null.
            item = new PSTableDictionary(itemId, db, key);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return item;
    }
    //endregion

    //region Calendar
    public static ArrayList<CalendarEventModel> getCalendarEventsTable(Context context, String key, Date dateFrom, Date dateTo) {
        // Stays null if the query throws SQLiteException, unlike the dictionary and chat getters,
        // which return empty arrays, so callers must check for null.
        ArrayList<CalendarEventModel> events = null;
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows come from PSTableCalendarEvents.getEvents, narrowed by key and date range, and
            // are then mapped to API models.
            ArrayList<PSTableCalendarEvents> itemsTable = PSTableCalendarEvents.getEvents(db, key, dateFrom, dateTo);
            events = mapCalendarEvents(itemsTable);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return events;
    }

    public static ArrayList<CalendarEventModel> getCalendarEventsTable(Cursor cursor) {
        // Parses a cursor the caller supplies; this overload opens and closes no database itself.
        ArrayList<PSTableCalendarEvents> itemsTable = PSTableCalendarEvents.parseEventsCursor(cursor);
        return mapCalendarEvents(itemsTable);
    }

    public static ArrayList<CalendarEventModel> mapCalendarEvents(ArrayList<PSTableCalendarEvents> itemsTable) {
        ArrayList<CalendarEventModel> calendarEvents = new ArrayList<>();
        for (PSTableCalendarEvents eventTable : itemsTable) {
            CalendarEventModel event = new CalendarEventModel();
            // data is always created so that receptionPlanId has an object to be set on.
            event.data = new CalendarEventDataModel();
            event.id = eventTable.fk_id;
            event.header = eventTable.fc_header;
            event.description = eventTable.fc_description;
            event.entityId = eventTable.fc_entity_id;
            event.eventId = eventTable.fk_event_id;
            event.data.receptionPlanId = eventTable.fk_reception_plan;
            // Stored as an integer flag: only 1 maps to true, so 0 or any other value reads as
            // unfinished.
            event.isEventFinished = eventTable.fl_is_event_finished == 1;
            event.eventTime = eventTable.fc_event_time;
            event.eventType = eventTable.fc_event_type;
            calendarEvents.add(event);
        }
        return calendarEvents;
    }

    public static void saveCalendarEventsAsync(final Context context, final ArrayList<CalendarEventModel> events, final Date dateFrom, final Date dateTo, final IActionDone callback) {
        // Runs on a new plain thread, so callback.onComplete fires on that background thread, not
        // on the caller's thread.
        new Thread(() -> saveCalendarEvents(context, events, dateFrom, dateTo, callback)).start();
    }

    public static boolean saveCalendarEvents(Context context, ArrayList<CalendarEventModel> events, Date dateFrom, Date dateTo, IActionDone callback) {
        DBClass dbHelper = DBClass.getInstanse(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The clear and the inserts share one transaction, so an SQLException from either
            // rolls back the clear too, and the previously cached range survives.
            db.beginTransaction();
            // The range is replaced, not merged: after commit, an event absent from events is gone
            // from the cache for that range.
            PSTableCalendarEvents.doClearDB(db, dateFrom, dateTo);
            for (CalendarEventModel event : events) {
                // The time is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ to test whether the
                // event lies in the range.
                Date eventDate = PSDateUtils.dateStringToCalendar(event.eventTime, "yyyy-MM-dd'T'HH:mm:ssZ").getTime();
                // Bounds are inclusive: an event exactly at dateFrom or dateTo is saved, while one
                // a second past dateTo is skipped.
                if ((eventDate.after(dateFrom) && eventDate.before(dateTo)) || eventDate.equals(dateFrom) || eventDate.equals(dateTo)) {
                    PSTableCalendarEvents eventTable;
                    // When data is null, -1L is written as the reception plan.
                    eventTable = new PSTableCalendarEvents(event.id, event.entityId, event.header,
                            event.description, event.eventTime, event.eventType,
                            event.eventId, event.data != null ? event.data.receptionPlanId : -1L, event.isEventFinished);
                    long rowID = eventTable.doSaveToDB(db);
                    // A failed insert is only logged with the event id and does not abort the
                    // transaction.
                    if (rowID < 1) {
                        Log.d("CALENDAR_EVENTS_TAG", String.format("ERROR - %d", event.id));
                    }
                }
            }
            // Marks the transaction for commit; without this call, endTransaction in finally rolls
            // everything back.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // The false callback fires before finally ends the transaction and closes the helper;
            // the return below still runs the finally block first.
            if (callback != null) {
                callback.onComplete(false);
            }

            return false;
        } finally {
            // inTransaction covers the case where getWritableDatabase or beginTransaction threw
            // before any transaction began.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            dbHelper.close();
        }

        // Success is reported only after the commit and close have run.
        if (callback != null) {
            callback.onComplete(true);
        }
        return true;
    }

    public static void clearEventsAsync(final Context context) {
        new Thread(() -> {
            DBClass dbHelper = DBClass.getInstanse(context);
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // A null where clause deletes every row of TCalendarEvents. There is no callback,
                // so callers cannot tell when the delete has finished.
                db.delete("TCalendarEvents", null, null);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                dbHelper.close();
            }
        }).start();
    }
    //endregion

    //region Chat
    public static PSTableChatHistory[] getChatHistoryTableForRequest(Context context, long requestId) {
        // The three chat getters share one pattern: an empty array on SQLiteException, with the
        // helper closed afterwards. They differ only in the PSTableChatHistory query they use.
        PSTableChatHistory[] items = new PSTableChatHistory[0];
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows are selected by request id alone.
            items = PSTableChatHistory.getRequestItems(db, requestId);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return items;
    }

    public static PSTableChatHistory[] getChatHistoryTableForChannelRequest(Context context, long requestId, String channel) {
        PSTableChatHistory[] items = new PSTableChatHistory[0];
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows are selected by both request id and channel.
            items = PSTableChatHistory.getItemsForChannelRequest(db, requestId, channel);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return items;
    }

    public static PSTableChatHistory[] getChatHistoryTableForChannel(Context context, String channelId) {
        PSTableChatHistory[] items = new PSTableChatHistory[0];
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows are selected by channel id alone.
            items = PSTableChatHistory.getChannelItems(db, channelId);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return items;
    }

    public static PSTableChatHistory[] saveChatHistoryForRequestForDoctor(Context context, ArrayList<PSPubnubMessage> items, long requestId, String channelId) {
        ArrayList<PSTableChatHistory> itemsTable = new ArrayList<>();
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every message is stored, including one with a null userId; the patient variant skips
            // those.
            for (PubnubMessage item : items) {
                // timetoken is passed as both the first and the seventh constructor argument.
                PSTableChatHistory tableItem = new PSTableChatHistory(item.timetoken, item.messageId, requestId,
                        item.text, item.userId, channelId, item.timetoken, item.messageType);
                long rowID = tableItem.doSaveToDB(db);
                if (rowID < 1) {
                    Log.d("CHAT_HISTORY_TAG", String.format("ERROR - %d", item.timetoken));
                }
                itemsTable.add(tableItem);
            }
        } catch (SQLException ex) {
            // This catches the broader android.database.SQLException, so an insert error stops the
            // loop, and only the items built before it are returned.
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return itemsTable.toArray(new PSTableChatHistory[itemsTable.size()]);
    }

    public static PSTableChatHistory[] saveChatHistoryForRequestForPatient(Context context, ArrayList<PSPubnubMessage> items, long requestId, String channelId) {
        ArrayList<PSTableChatHistory> itemsTable = new ArrayList<>();
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (PSPubnubMessage item : items) {
                // Messages without a userId are dropped from both the database and the returned
                // array.
                if (item.userId != null) {
                    PSTableChatHistory tableItem = new PSTableChatHistory(item.timetoken, item.messageId, requestId,
                            item.text, item.userId, channelId, item.timetoken, item.messageType);
                    long rowID = tableItem.doSaveToDB(db);
                    if (rowID < 1) {
                        Log.d("CHAT_HISTORY_TAG", String.format("ERROR - %d", item.timetoken));
                    }
                    itemsTable.add(tableItem);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
        return itemsTable.toArray(new PSTableChatHistory[itemsTable.size()]);
    }

    public static void saveChatMessage(Context context, PSPubnubMessage message, long requestId, String channelId) {
        DBClass dbHelper = null;
        try {
            dbHelper = DBClass.getInstanse(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Uses the same null-userId filter as the patient history save, so a message without
            // one is ignored without any log.
            if (message.userId != null) {
                PSTableChatHistory tableItem = new PSTableChatHistory(message.timetoken, message.messageId, requestId,
                        message.text, message.userId, channelId, message.timetoken, message.messageType);
                long rowID = tableItem.doSaveToDB(db);
                if (rowID < 1) {
                    Log.d("CHAT_HISTORY_TAG", String.format("ERROR - %d", message.timetoken));
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
    }

    public static ArrayList<PSPubnubMessage> convertToHistoryModelForDoctor(PSTableChatHistory[] tableItems, String myUserId, boolean isArchive) {
        ArrayList<PSPubnubMessage> items = new ArrayList<>();
        for (PSTableChatHistory tableItem : tableItems) {
            PSPubnubMessage item = new PSPubnubMessage(tableItem.fc_message_id, tableItem.fc_message, tableItem.fc_user_id, tableItem.fk_timestamp, tableItem.fk_message_type);
            // With no myUserId, the my-message flag is left as the constructor set it.
            if (myUserId != null) {
                item.setMyMessage(myUserId.equals(item.userId));
            }
            // Every item gets the single archive flag the caller passed in.
            item.setArchiveMessage(isArchive);
            items.add(item);
        }
        return items;
    }

    public static ArrayList<PSPubnubMessage> convertToHistoryModelForPatient(PSTableChatHistory[] tableItems, PersonFio companionFio, String myUserId, boolean isArchive) {
        ArrayList<PSPubnubMessage> items = new ArrayList<>();
        for (PSTableChatHistory tableItem : tableItems) {
            PSPubnubMessage item = new PSPubnubMessage(tableItem.fc_message_id, tableItem.fc_message, tableItem.fc_user_id, tableItem.fk_timestamp, tableItem.fk_message_type);
            if (companionFio != null) {
                // The companion's short name from PSStringUtils.getShortFio, built from first,
                // middle and last name, is set on every message, including the user's own.
                item.setCompanionName(PSStringUtils.getShortFio(companionFio.FirstName, companionFio.MiddleName, companionFio.LastName));
            }
            if (myUserId != null) {
                item.setMyMessage(myUserId.equals(item.userId));
            }
            item.setArchiveMessage(isArchive);
            items.add(item);
        }
        return items;
    }
    //endregion

    public static <T extends DictionaryModel> PSTableDictionary[] convertTableFromModel(ArrayList<T> items) {
        // Pure conversion with no database access; only Id and Title are copied.
        ArrayList<PSTableDictionary> itemsTable = new ArrayList<>();
        for (DictionaryModel item : items) {
            PSTableDictionary tableItem = new PSTableDictionary(item.Id, item.Title);
            itemsTable.add(tableItem);
        }
        return itemsTable.toArray(new PSTableDictionary[itemsTable.size()]);
    }
}
