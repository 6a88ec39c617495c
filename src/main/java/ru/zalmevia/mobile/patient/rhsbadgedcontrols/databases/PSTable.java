package ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

@SuppressLint("DefaultLocale")
public class PSTable {
	public final static String TABLENAME_TAGS = "TFileTags";

	/**
	 * ID записи в таблице
	 */
	public long fk_id;
	
	public ContentValues getContentValues() {
		ContentValues cV = new ContentValues();
			// Формуем контент валуес
			// Получаем список полей
			Field[] fields = getClass().getFields();
			for (Field f: fields) {
				try {
					String strFieldName = f.getName();
					short fieldNameType;
					// Определяем тип поля
					if (strFieldName.substring(0, 3).equals("fk_")) {
						fieldNameType = 2;
					} else if (strFieldName.substring(0, 3).equals("fn_")) {
						fieldNameType = 1;
					} else if (strFieldName.substring(0, 3).equals("fc_")) {
						fieldNameType = 0;
					} else if (strFieldName.substring(0, 3).equals("fl_")) {
						fieldNameType = 3;
					} else {
						fieldNameType = -1;
					}
					// Заносим значение в контент валуес
					switch (fieldNameType) {
						case 0:
							// Объект
							cV.put(strFieldName, (String)f.get(this));
							break;
						case 1:
							// Число цифра
						case 2:
							// Число идентификатор
							cV.put(strFieldName, f.getLong(this));
							break;
						case 3:
							// Логическое значение
							cV.put(strFieldName, (byte)f.getByte(this));
							break;
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		return cV;
	}
	
	/**
	 * Сохранение в БД
	 * @param context - контекст приложения
	 * @return - результат записи
	 */
	public long doSaveToDB(Context context) {
		// Gets the shared helper and closes it afterwards, keeping the connection count balanced.
		long result;
		// Получаем экземпляр бд
		DBClass db = DBClass.getInstanse(context);
		try {
			// Получаем экземпляр бд
			SQLiteDatabase database = db.getWritableDatabase();
			result = doSaveToDB(database);
		} finally {
			// Закрываем соединение с БД
			db.close();
		}
		return result;
	}
	
	/**
	 * Сохранение в БД
	 * @param db - база данных
	 * @param strTableName - наименование таблицы
	 * @return - результат записи
	 */
	public long doSaveToDB(SQLiteDatabase db, String strTableName) {
		// Результат выполнения
		long lngResult = 0;
		// Дополнительно проверяем запись на наличие в таблице
		final String strFilterByIDPattern = "fk_id" + " = ?";
		// Upsert keyed by fk_id. The id is bound as text, and the integer affinity of fk_id makes
		// the comparison numeric.
		String[] selectionArgs = new String[] { String.valueOf(fk_id) };
		Cursor c = db.query(strTableName, null, strFilterByIDPattern, selectionArgs, null, null, null);
		// Если запись не найдена, добавляем ее в БД
		if (c.getCount() == 0) {
			// Returns the new rowid, or -1 if the insert fails. The update branch returns the
			// number of rows changed, and it updates every row sharing this fk_id.
			lngResult = db.insert(strTableName, null, getContentValues());
		} else {
			// Иначе обновляем запись в табоице БД
			lngResult = db.update(strTableName, getContentValues(), strFilterByIDPattern, selectionArgs);
		}
		// Закрываем курсор
		c.close();
		return lngResult;
	}

	/**
	 * Сохранение в базу данных
	 * @param db - база данных
	 * @return - результат записи
	 */
	public long doSaveToDB(SQLiteDatabase db) {
		// The base getTableName returns an empty string, so every saved subclass must override it.
		return doSaveToDB(db, getTableName());
	}

	/**
	 * Получение имени таблицы из базы данных
	 * @return - название таблицы
	 */
	protected String getTableName() { return ""; }
}
