/*
 * Wraps one SQLite table of contact rows behind a lazily created singleton. GetInstance(Context)
 * must run once with a non-null context before the no-argument GetInstance returns anything but
 * null. The constructor opens the writable database into a static field that every method then
 * uses. Rows are ordered by an idx column, while Update matches rows by name.
 */
package com.soldeto.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DBManager
{
	private static SQLiteDatabase db;	
	private OpenHelper opener;
	private static final String dbName = "hotline.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, discarding every stored
	 * row.
	 */
	public static final int dbVersion = 13;
	private static final String tableName = "hotlinetablename";
	private static DBManager mThis = null;

	public static DBManager GetInstance(Context context)
	{
		if( mThis == null && context != null ) {
			mThis = new DBManager(context);
		}
		
		return mThis;
	}
	
	public static DBManager GetInstance()
	{
		return mThis;
	}
	
	private DBManager(Context context) {
		opener = new OpenHelper(context, dbName, null, dbVersion);
		db = opener.getWritableDatabase();
	}
	
	public boolean isOpen()
	{
		if( db == null )
			return false;
		else
			return db.isOpen();
	}
	
	public void Insert(HashMap<String, String> insertMap) {
		ContentValues values = new ContentValues();
		
		Set<String> keySet = insertMap.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		while(keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			// Every map entry becomes a column value, so the keys must match column names.
			values.put(key, insertMap.get(key));
		}
		
		db.insert(tableName, null, values);
	}
	
	public void Update(ContentValues cv, String[] whereArgs) {
		// whereArgs must hold exactly one name, and every row with that name is updated.
		db.update(tableName, cv, "name=?", whereArgs);
	}
	
	public void Change(String toIdx, String fromIdx) {
		// Moves a row from idx fromIdx to idx toIdx.
		String sql = "update "+tableName+" set idx = ? where idx = ?;";
		// Any row already at toIdx is left alone, so if one exists, both rows share that idx
		// afterwards.
		db.execSQL(sql, new Object[] { toIdx, fromIdx });
	}
	
	public void Delete(String whereClause, String[] whereArgs) {
		db.delete(tableName, whereClause, whereArgs);
	}
	
	public Cursor Select(String whereClause, String[] whereArgs) {
		// whereClause is appended verbatim after the table name, e.g. "where idx=?"; only its ?
		// placeholders are bound from whereArgs.
		String sql = "select * from "+tableName+" "+whereClause;
		return db.rawQuery(sql, whereArgs);
	}
	
	public Cursor getDbCursor() {
		String sql = "select * from "+tableName+" order by idx asc";
		Cursor results = db.rawQuery(sql, null);
		// The cursor is already on the first row, so callers read it before calling moveToNext.
		results.moveToFirst();
		
		return results;
	}

	private class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, null, version);
		}// constructor OpenHelper(Context context, String name,
			// SQLiteDatabase.CursorFactory factory, int version)

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns are declared without types, so SQLite keeps whatever value type is inserted.
			String createSql = "create table "
									+tableName
									+" (idx, name,number,lastcall, hasnumber, haspicture,date, eventtype )" ;

			db.execSQL(createSql);
		}// method onCreate(SQLiteDatabase db)

		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			onCreate(db);
		}// method onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	}// private class OpenHelper extends SQLiteOpenHelper
}
