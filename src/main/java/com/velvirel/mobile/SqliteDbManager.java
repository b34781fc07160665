/*
 * Manages a SQLite file named mafbdb that holds a key/value table sys_appdata and also runs SQL
 * passed in as strings. writeAppData and readAppData store and fetch single values by id.
 * sqlite_execSql and sqlite_query take SQL plus a JSON array of bind values and answer with JSON
 * text of the form {"success":..., "data":...}. Every entry point opens the writable database
 * lazily through getDatabase and reuses that one handle until close.
 */
package com.velvirel.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteDbManager extends SQLiteOpenHelper {
	private static String dbname = "mafbdb";
	private static int version = 1;
	private SQLiteDatabase database = null;
	public SqliteDbManager(Context context) {
		super(context, dbname, null, version);
	}
	public SqliteDbManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	/**
	 * The first open also triggers onCreate, which creates sys_appdata in a new file.
	 */
	private void getDatabase() {
		if (database==null) { database = getWritableDatabase(); }
	}
	@Override
	public synchronized void close() {
		if (database!=null) { database.close(); }
		super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS sys_appdata (dataId varchar(20) primary key, dataValue varchar(1000))");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public boolean writeAppData(String dataId, String dataValue) {
		boolean dataExist;
		getDatabase();
		Cursor c = database.rawQuery("select dataId,dataValue from sys_appdata where dataId=?", new String[] { dataId });
		// The row is looked up first so that an existing id is updated instead of colliding with
		// the primary key on insert.
		dataExist = c.moveToFirst(); c.close();
		try {
			if (dataExist) {
				database.execSQL("update sys_appdata set dataValue=? where dataId=?", new Object[] { dataValue, dataId });
			} else {
				database.execSQL("insert into sys_appdata(dataId,dataValue)values(?,?)", 
						new Object[] { dataId, dataValue });
			}
			return true;
		} catch (Exception e) { e.printStackTrace();
			return false;
		}
	}
	public String readAppData(String dataId) {
		getDatabase();
		String dataValue = null;
		Cursor c = database.rawQuery("select dataId,dataValue from sys_appdata where dataId=?",
				new String[] { dataId });
		if (c.moveToFirst()) {
			// Column 1 is dataValue. The method returns null when the id has no row.
			dataValue = c.getString(1);
		} c.close();
		return dataValue;
	}
	/**
	 * For example, "[1,\"a\",null]" gives {"1","a","null"}. Blank or null input gives null, which
	 * rawQuery treats as no bind arguments.
	 */
	private String[] parseParams(String params) throws JSONException {
		String[] paramList = null;
		if (params!=null && !params.trim().equals("")) {
			JSONArray arrobj = new JSONArray(params);
			paramList = new String[arrobj.length()];
			for (int i=0; i<paramList.length; i++) {
				paramList[i] = arrobj.get(i).toString();
			}
		} return paramList;
	}
	/**
	 * Accepts three parameter shapes. A flat array such as [a,b] runs the statement once. An array
	 * of arrays such as [[a],[b]] runs it once per row in one transaction. A triple-wrapped
	 * [[[a],[b]]] is unwrapped once first. The method is synchronized so two batches do not share
	 * the handle's transaction at once.
	 */
	public synchronized String sqlite_execSql(String sql, String params) {
		getDatabase();
		JSONObject jsonObj = null;
		try { jsonObj = new JSONObject("{success:true}"); } catch (JSONException e) {
			return jsonObj.toString();
		} try {
			try {
				ArrayList<String> bindArgs = new ArrayList<String>(); 
				// Blank params become an empty array and take the single-statement branch with no
				// bind values.
				JSONArray paramList = (params==null || params.trim().equals(""))? new JSONArray() : new JSONArray(params);
				if (paramList.length()>0 && paramList.get(0) instanceof JSONArray) {
					// An empty first row, as in [[]], makes get(0) throw, and the outer catch
					// reports that as a failure.
					if (paramList.getJSONArray(0).get(0) instanceof JSONArray) {
						paramList = paramList.getJSONArray(0); // batch wrapped in an extra array: [[[...],...]]
					} database.beginTransaction();
					try {
						// setTransactionSuccessful is reached only after every row succeeds. If
						// any row fails, endTransaction rolls back all earlier rows of the batch.
						for (int i=0;i<paramList.length();i++) {
							JSONArray paramItem = paramList.getJSONArray(i);
							bindArgs.clear();
							for (int j=0;j<paramItem.length();j++) {
								bindArgs.add(paramItem.getString(j));
							}
							database.execSQL(sql, bindArgs.toArray());
						} database.setTransactionSuccessful();
					} catch (Exception e) {
						jsonObj.put("success", false);
						jsonObj.put("data", e.getMessage());
					} database.endTransaction();
				} else {
					for (int i=0;i<paramList.length();i++) {
						bindArgs.add(paramList.getString(i));
					}
					// Values are bound as strings: [5,true] binds "5" and "true".
					database.execSQL(sql, bindArgs.toArray());
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonObj.put("success", false);
				jsonObj.put("data", e.getMessage());
			}
		} catch (JSONException e1) {
		}
		return jsonObj.toString();
	}
	/**
	 * Each result row becomes an object mapping column names to string values. For example,
	 * querying dataId and dataValue gives
	 * {"success":true,"data":[{"dataId":"k","dataValue":"v"}]}. No rows gives an empty data array.
	 */
	public String sqlite_query(String sql, String params) {
		getDatabase();
		JSONObject jsonObj = null;
		try { jsonObj = new JSONObject("{success:true}"); } catch (JSONException e) {
			return jsonObj.toString();
		} try {
			try {
				String[] paramList = parseParams(params);
				JSONArray dataList = new JSONArray();
				Cursor c = database.rawQuery(sql, paramList);
				// The first row is read here and the loop reads the rest, because moveToFirst
				// already positioned the cursor.
				if (c.moveToFirst()) {
					JSONObject row = new JSONObject();
					for (int i=0; i<c.getColumnCount(); i++) {
						String colName = c.getColumnName(i);
						// A SQL NULL yields null, and org.json drops a key put with null, so NULL
						// columns are absent from the row object.
						String colValue = c.getString(i);
						row.put(colName, colValue);
					} dataList.put(row);
					while (c.moveToNext()) {
						JSONObject row1 = new JSONObject();
						for (int i=0; i<c.getColumnCount(); i++) {
							String colName = c.getColumnName(i);
							String colValue = c.getString(i);
							row1.put(colName, colValue);
						} dataList.put(row1);
					}
				} c.close();
				jsonObj.put("data", dataList);
			} catch (Exception e) {
				e.printStackTrace();
				jsonObj.put("success", false);
				jsonObj.put("data", e.getMessage());
			}
		} catch (JSONException e1) {

		} return jsonObj.toString();
	}
}
