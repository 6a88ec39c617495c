package ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSTableDictionary extends PSTable{
	/**
	 * Наименование элемента словаря
	 */
	public String fc_title;

	/**
	 * Возвращает Java-массив записей из таблицы БД, являющейся словарем
	 *
	 * @param rd           Указатель на грамотный экземпляр БД
	 * @param dictTableName Имя таблицы-словаря
	 * @return Java-массив записей из таблицы БД
	 */
	static public PSTableDictionary[] getItems(SQLiteDatabase rd, String dictTableName) {
		//заглушка
		PSTableDictionary[] items = new PSTableDictionary[0];

		// A query with no selection reads every row of the table. If the table is empty, the
		// zero-length array from above is returned.
		Cursor cursor = rd.query(dictTableName, null, null, null, null, null, null);

		//Есть ли записи? Чего попало не грузить
		if (cursor.moveToFirst()) {
			// The array is sized from the row count, so the index filled below stays within
			// bounds.
			items = new PSTableDictionary[cursor.getCount()];
			int Id = cursor.getColumnIndex("fk_id");
			int i = 0;
			int FCTitle = cursor.getColumnIndex("fc_title");

			do {
				items[i++] = new PSTableDictionary(cursor.getLong(Id), cursor.getString(FCTitle));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return items;
	}

	/**
	 * Parses dictionary json array
	 * @param json source json array
	 * @return java array of dictionary items
	 */
	static public PSTableDictionary[] parseDictionaryArray(String json){
		ArrayList<PSTableDictionary> list = new ArrayList<>();

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(json);

			for(int i=0; i < jsonArray.length(); ++i){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Read both keys here so that a bad element throws into the catch below.
				jsonObject.getInt("Id");
				jsonObject.getString("Title");

				list.add(new PSTableDictionary(jsonObject));
			}
		} catch (JSONException e) {
			// One malformed element drops the whole list, so the result is either complete or
			// empty, never partial.
			return new PSTableDictionary[0];
		}


		return list.toArray(new PSTableDictionary[list.size()]);
	}

	public PSTableDictionary(){}

	public PSTableDictionary(long fk_id, String fc_title){
		super();
		this.fk_id = fk_id;
		this.fc_title = fc_title;
	}

	/**
	 * If no row matches, fk_id and fc_title are left unassigned by this constructor.
	 */
	public PSTableDictionary(long fk_id, SQLiteDatabase rd, String sourceTableName){
		Cursor cursor = rd.query(sourceTableName, null, "fk_id = ?", new String[]{String.valueOf(fk_id)}, null, null, null);

		//Есть ли записи? Чего попало не грузить
		if (cursor.moveToFirst()) {
			int Id = cursor.getColumnIndex("fk_id");
			int FCTitle = cursor.getColumnIndex("fc_title");

			this.fk_id = cursor.getLong(Id);
			this.fc_title = cursor.getString(FCTitle);
		}

		cursor.close();
	}

	public PSTableDictionary(long fk_id, SQLiteDatabase rd) {
		// Same lookup as the constructor above, but on this instance's own table name.
		Cursor cursor = rd.query(getTableName(), null, "fk_id = ?", new String[]{String.valueOf(fk_id)}, null, null, null);

		//Есть ли записи? Чего попало не грузить
		if (cursor.moveToFirst()) {
			int Id = cursor.getColumnIndex("fk_id");
			int FCTitle = cursor.getColumnIndex("fc_title");

			this.fk_id = cursor.getLong(Id);
			this.fc_title = cursor.getString(FCTitle);
		}

		cursor.close();
	}

	public PSTableDictionary(JSONObject jsonObject){
		try {
			// The JSON uses the keys "Id" and "Title". Id is read first, so a missing Title leaves
			// fk_id set and fc_title unassigned.
			this.fk_id = jsonObject.getInt("Id");
			this.fc_title = jsonObject.getString("Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
