package org.altaria.fibr.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import org.altaria.fibr.model.Crop;
import org.altaria.fibr.model.PCLevel;
import org.altaria.fibr.model.Status;
import org.altaria.fibr.model.WorkshopAttendance;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method catches its own exceptions, passes them to StaticUtils.saveErrorLogs and
 * returns a fallback (false, null, -1, 0 or a list) instead of throwing.
 */
public class Database {

	private final Context mContext;

	private DbHandler ourHandler;
	/**
	 * Shared handle used by every query here; getWorkshopAttendanceCount replaces it.
	 */
	private SQLiteDatabase ourDatabase;

	/**
	 * A missing "id" or "name", or a rejected insert, ends in the catch and returns false.
	 */
	public boolean insertCrop(JSONObject crop) {
		try {
			ContentValues values = new ContentValues();
			values.put("crop_id", crop.getInt("id"));
			values.put("name", crop.getString("name"));
			ourDatabase.insertOrThrow("crops", null, values);
			Log.d("FIBR", "Crop Id : " + crop.getInt("id") + " saved");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}
	}

	/**
	 * Goes through the same insertOrThrow path, so it returns false if the insert is rejected.
	 */
	public boolean insertCrop() {
		try {
			ContentValues values = new ContentValues();
			// crop id reserved for "Other"
			values.put("crop_id", 999999999);
			values.put("name", "Other");
			ourDatabase.insertOrThrow("crops", null, values);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}
	}

	/**
	 * Rows come back in table order, as no ORDER BY is given. If reading fails partway, the rows
	 * read so far are returned.
	 */
	public ArrayList<Crop> getCrops() {
		ArrayList<Crop> crops = new ArrayList<Crop>();
		try {
			Crop crop;
			Cursor c = ourDatabase.query("crops", null, null, null, null,
					null, null);
			Log.d("Crop Count", String.valueOf(c.getCount()));
			while (c.moveToNext()) {
				crop = new Crop();
				crop.setId(c.getInt(c.getColumnIndex("id")));
				crop.setCropId(c.getInt(c.getColumnIndex("crop_id")));
				crop.setName(c.getString(c.getColumnIndex("name")));
				crops.add(crop);
			}
			c.close();
			Log.d("Crop Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return crops;
	}

	/**
	 * Looks up by the server crop_id, not the local id. Returns the first match, or null when
	 * there is none or the query fails.
	 */
	public Crop getCrop(int id) {
		Crop crop;
		try {
			String where = "crop_id = " + id;

			Cursor c = ourDatabase.query("crops", null, where, null, null,
					null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				crop = new Crop();
				crop.setId(c.getInt(c.getColumnIndex("id")));
				crop.setCropId(c.getInt(c.getColumnIndex("crop_id")));
				crop.setName(c.getString(c.getColumnIndex("name")));
				c.close();
				return crop;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return null;
	}

	/**
	 * insertPCLevel catches its own errors and returns false, so a row that fails is skipped and
	 * the transaction is still marked successful for the rest. A non-object element in the array
	 * makes this return false.
	 */
	public boolean savePCLevels(JSONArray pc_array) {
		try {
			ourDatabase.query("pc_levels", null, null, null, null, null,
					null);
			ourDatabase.beginTransaction();
			for (int i = 0; i < pc_array.length(); i++) {
				insertPCLevel(pc_array.getJSONObject(i));
			}
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}

	}

	/**
	 * "id", "name" and "description" must all be present, or the row is not stored and false is
	 * returned.
	 */
	public boolean insertPCLevel(JSONObject pc_level) {
		try {
			ContentValues values = new ContentValues();
			values.put("pc_level_id", pc_level.getInt("id"));
			values.put("name", pc_level.getString("name"));
			values.put("description", pc_level.getString("description"));
			ourDatabase.insertOrThrow("pc_levels", null, values);
			Log.d("FIBR", "PC Level Id : " + pc_level.getInt("id") + " saved");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}
	}

	public ArrayList<PCLevel> getPCLevels() {
		ArrayList<PCLevel> pc_levels = new ArrayList<PCLevel>();
		try {
			PCLevel pc_level;
			Cursor c = ourDatabase.query("pc_levels", null, null, null, null,
					null, null);
			Log.d("PC Levels Count", String.valueOf(c.getCount()));
			while (c.moveToNext()) {
				pc_level = new PCLevel();
				pc_level.setId(c.getInt(c.getColumnIndex("id")));
				pc_level.setPCLevelId(c.getInt(c
						.getColumnIndex("pc_level_id")));
				pc_level.setName(c.getString(c
						.getColumnIndex("name")));
				pc_level.setDescription(c.getString(c.getColumnIndex("description")));
	
				pc_levels.add(pc_level);
			}
			c.close();
			Log.d("PC Levels Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return pc_levels;
	}

	/**
	 * Looks up by pc_level_id; null when nothing matches or on error.
	 */
	public PCLevel getPCLevel(int id) {
		PCLevel pc_level;
		try {
			String where = "pc_level_id = " + id;

			Cursor c = ourDatabase.query("pc_levels", null, where, null,
					null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				pc_level = new PCLevel();
				pc_level.setId(c.getInt(c.getColumnIndex("id")));
				pc_level.setPCLevelId(c.getInt(c
						.getColumnIndex("pc_level_id")));
				pc_level.setName(c.getString(c
						.getColumnIndex("name")));
				pc_level.setDescription(c.getString(c
						.getColumnIndex("description")));
				c.close();
				return pc_level;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return null;
	}

	/**
	 * Same pattern as savePCLevels: a failing insertStatus skips that row without stopping the
	 * loop.
	 */
	public boolean saveStatus(JSONArray status_array) {
		try {
			ourDatabase.query("status", null, null, null, null, null, null);
			ourDatabase.beginTransaction();
			for (int i = 0; i < status_array.length(); i++) {
				insertStatus(status_array.getJSONObject(i));
			}
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}

	}

	/**
	 * The server "id" is stored in the primary_crop column; getStatus matches on that column and
	 * getStatuses maps it into statusId.
	 */
	public boolean insertStatus(JSONObject status) {
		try {
			ContentValues values = new ContentValues();
			values.put("primary_crop", status.getInt("id"));
			values.put("name", status.getString("name"));
			ourDatabase.insertOrThrow("status", null, values);
			Log.d("FIBR", "Status Id : " + status.getInt("id") + " saved");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}

	}

	public ArrayList<Status> getStatuses() {
		ArrayList<Status> statuses = new ArrayList<Status>();
		try {
			Status status;
			Cursor c = ourDatabase.query("status", null, null, null, null,
					null, null);
			Log.d("Statuses Count", String.valueOf(c.getCount()));
			while (c.moveToNext()) {
				status = new Status();
				status.setId(c.getInt(c.getColumnIndex("id")));
				status.setStatusId(c.getInt(c
						.getColumnIndex("primary_crop")));
				status.setName(c.getString(c.getColumnIndex("name")));

				statuses.add(status);
			}
			c.close();
			Log.d("Statuses Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return statuses;
	}

	public Status getStatus(int id) {
		Status status;
		try {
			String where = "primary_crop = " + id;

			Cursor c = ourDatabase.query("status", null, where, null, null,
					null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				status = new Status();
				status.setId(c.getInt(c.getColumnIndex("id")));
				status.setStatusId(c.getInt(c
						.getColumnIndex("primary_crop")));
				status.setName(c.getString(c.getColumnIndex("name")));
				c.close();
				return status;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return null;
	}

	/**
	 * time_stamp is not set here, so the column default fills it. Any exception, including a
	 * failed insert, returns -1 instead of a row id.
	 */
	public long registerWorkshopFarmer(String image, String farmer_name,
			String farmer_server_id, String farmer_local_id, int status,
			String workshop_name, String workshop_id, String attendance_source,
			String location, int clerk_id) {

		try {
			ContentValues values = new ContentValues();
			values.put("image", image);
			values.put("workshop_farmer_name", farmer_name);
			values.put("workshop_farmer_local_id", farmer_local_id);
			values.put("workshop_farmer_server_id",
					farmer_server_id);
			values.put("workshop_farmer_status", status);
			values.put("workshop_name", workshop_name);
			values.put("attendance_source",
					attendance_source);
			values.put("purchasing_clerk_id", clerk_id);
			values.put("location", location);
			values.put("workshop_id", workshop_id);
			Log.d("Farmer name", farmer_name);
			Log.d("server id", farmer_server_id);
			Log.d("local id", farmer_local_id);
			Log.d("source ", attendance_source);
			Log.d("FIBR",
					"*****************************************************************");
			long idTest = ourDatabase.insertOrThrow("workshop_attendance",
					null, values);
			Log.d("FIBR", "Workshop attendance registered for. COUNT "
					+ getWorkshopAttendanceCount());

			return idTest;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return -1;
		}
	}

	/**
	 * Reassigns ourDatabase from the handler, so the handle every other method uses is replaced
	 * here too. Returns 0 on error, the same value as an empty table.
	 */
	public int getWorkshopAttendanceCount() {
		try {
			ourDatabase = ourHandler.getWritableDatabase();

			if (!ourDatabase.isOpen()) {
				open();
			}

			Cursor c = ourDatabase.query("workshop_attendance", null, null,
					null, null, null, null);
			int count = c.getCount();
			c.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return 0;
		}
	}

	public int getWorkshopAttendanceMaleCount() {
		return 0;
	}

	public int getWorkshopAttendanceFemaleCount() {
		return 0;
	}

	public ArrayList<WorkshopAttendance> getWorkshopFarmers() {
		ArrayList<WorkshopAttendance> workshopFarmers = new ArrayList<WorkshopAttendance>();
		try {
			WorkshopAttendance workshopAttendance;

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			Cursor c = ourDatabase.query("workshop_attendance", null, null,
					null, null, null, null);
			Log.d("Workshop Count", String.valueOf(c.getCount()));
			while (c.moveToNext()) {
				workshopAttendance = new WorkshopAttendance();
				workshopAttendance.setId(c.getInt(c
						.getColumnIndex("workshop_attendance_id")));
				workshopAttendance.setFarmerName(c.getString(c
						.getColumnIndex("workshop_farmer_name")));
				workshopAttendance
						.setLocalID(c.getString(c
								.getColumnIndex("workshop_farmer_local_id")));
				workshopAttendance
						.setServerID(c.getString(c
								.getColumnIndex("workshop_farmer_server_id")));
				workshopAttendance
						.setStatus(c.getInt(c
								.getColumnIndex("workshop_farmer_status")));
				workshopAttendance.setImage(c.getString(c
						.getColumnIndex("image")));

				// Workshop id and name come from shared preferences, not from the row's
				// workshop_id and workshop_name columns, so every entry gets the current session's
				// values, or "na" when none is stored.
				workshopAttendance.setWorkshopID(pref.getString("workshop_id",
						"na"));
				workshopAttendance.setWorkshopName(pref.getString(
						"workshop_name", "na"));

				workshopFarmers.add(workshopAttendance);
			}
			c.close();
			Log.d("Workshop Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return workshopFarmers;
	}

	/**
	 * A null where clause deletes every row; the return is the number of rows removed, or -1 on
	 * error.
	 */
	public int deleteWorkshopFarmers() {
		try {
			return ourDatabase.delete("workshop_attendance", null, null);
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return -1;
		}
	}

	/**
	 * The int is put into the where clause unquoted; against the TEXT column in the version 2
	 * schema SQLite compares it as text, so 42 matches a stored "42" but not "042". Several
	 * attendance rows for the same farmer are all returned.
	 */
	public ArrayList<WorkshopAttendance> getWorkshopFarmer(int farmer_id) {
		ArrayList<WorkshopAttendance> workshopFarmers = new ArrayList<WorkshopAttendance>();
		try {
			WorkshopAttendance workshopAttendance;

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String where = "workshop_farmer_server_id = "
					+ farmer_id;
			Cursor c = ourDatabase.query("workshop_attendance", null,
					where, null, null, null, null);
			Log.d("IDiii", String.valueOf(farmer_id));
			while (c.moveToNext()) {
				workshopAttendance = new WorkshopAttendance();
				workshopAttendance.setId(c.getInt(c
						.getColumnIndex("workshop_attendance_id")));
				workshopAttendance.setFarmerName(c.getString(c
						.getColumnIndex("workshop_farmer_name")));
				workshopAttendance
						.setLocalID(c.getString(c
								.getColumnIndex("workshop_farmer_local_id")));
				workshopAttendance
						.setServerID((c.getString(c
								.getColumnIndex("workshop_farmer_server_id"))));
				Log.d("Workshop serverCount",
						String.valueOf(workshopAttendance.getServerID()));
				workshopAttendance
						.setStatus(c.getInt(c
								.getColumnIndex("workshop_farmer_status")));
				workshopAttendance.setImage(c.getString(c
						.getColumnIndex("image")));

				workshopAttendance.setWorkshopID(pref.getString("workshop_id",
						"na"));
				workshopAttendance.setWorkshopName(pref.getString(
						"workshop_name", "na"));

				workshopFarmers.add(workshopAttendance);
			}
			c.close();
			Log.d("Workshop Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return workshopFarmers;
	}

	/**
	 * Substring match: "ku" is bound as "%ku%", which SQLite's LIKE matches without regard to
	 * ASCII case. An empty name matches every row, and a null name is searched as "%null%".
	 */
	public ArrayList<String> getFilteredLocations2(String name) {
		ArrayList<String> locations = new ArrayList<String>();
		try {
			String where = "name LIKE ? ";

			Cursor c = ourDatabase.query("locations", null, where,
					new String[] { "%" + name + "%" }, null, null, null);
			Log.d("Locations Count", String.valueOf(c.getCount()));

			while (c.moveToNext()) {
				locations.add(c.getString(c
						.getColumnIndex("name")));
			}
			c.close();
			Log.d("Locations Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}

		return locations;
	}

	/**
	 * Exact name match; String.valueOf turns a null name into "null". Returns location_id of the
	 * first match, or 0 when nothing matches or the query fails.
	 */
	public int getLocationId(String name) {

		try {
			String where = "name = ? ";

			Cursor c = ourDatabase.query("locations", null, where,
					new String[] { String.valueOf(name) }, null, null, null);
			Log.d("Locations Count", String.valueOf(c.getCount()));

			if (c.moveToNext()) {
				return c.getInt(c
						.getColumnIndex("location_id"));
			}
			c.close();
			Log.d("Locations Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}

		return 0;
	}

	/**
	 * Reads only the fields sent for sync; attendance_source is carried as the log type.
	 */
	public ArrayList<WorkshopAttendance> getWorkshopFarmersForSync() {
		ArrayList<WorkshopAttendance> workshopFarmers = new ArrayList<WorkshopAttendance>();
		try {
			WorkshopAttendance workshopAttendance;

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			Cursor c = ourDatabase.query("workshop_attendance", null, null,
					null, null, null, null);
			Log.d("Workshop Count", String.valueOf(c.getCount()));
			while (c.moveToNext()) {
				workshopAttendance = new WorkshopAttendance();
				workshopAttendance.setLocation(c.getString(c
						.getColumnIndex("location")));
				workshopAttendance.setServerID(c.getString(c
						.getColumnIndex("workshop_farmer_server_id")));
				workshopAttendance.setTimeStamp(c.getString(c
						.getColumnIndex("time_stamp")));
				workshopAttendance.setLogType(c.getString(c
						.getColumnIndex("attendance_source")));
				workshopAttendance.setLocalID(c.getString(c
						.getColumnIndex("workshop_farmer_local_id")));

				// Here the missing-preference default is "0", not the "na" used by the other
				// readers.
				workshopAttendance.setWorkshopID(pref.getString("workshop_id",
						"0"));

				workshopFarmers.add(workshopAttendance);
			}
			c.close();
			Log.d("Workshop Count", String.valueOf(c.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		return workshopFarmers;
	}

	/**
	 * Removes every farmer whose purchasing_clerk_id differs from pc_id. The four workshop session
	 * preferences are cleared only if the delete did not throw.
	 */
	public void deleteNonPCFarmers(int pc_id) {
		String where = "purchasing_clerk_id <> "
				+ pc_id;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();

		try {
			long deleted = ourDatabase.delete("farmers", where, null);
			Log.e("Delete", "Delete " + deleted);
			editor.remove("workshop_id");
			editor.remove("workshop_name");
			editor.remove("start_time");
			editor.remove("workshop_location");
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
	}

	/**
	 * Ids already present are skipped, so a repeated sync adds no duplicates. The check runs on
	 * the same connection inside the transaction, so a second copy of an id within one array also
	 * sees the first and is skipped.
	 */
	public boolean saveLanguage(JSONArray language_array) {
		try {
			ourDatabase.query("languages", null, null, null, null, null,
					null);
			ourDatabase.beginTransaction();
			for (int i = 0; i < language_array.length(); i++) {
				if (!checkLanguage(language_array.getJSONObject(i).getInt("id"))) {
					insertLanguage(language_array.getJSONObject(i));
				}
			}
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}

	}

	/**
	 * Also returns false when the query throws, which makes saveLanguage attempt the insert.
	 */
	public boolean checkLanguage(int id) {
		String where = "language_id = " + id;
		try {

			Cursor c = ourDatabase.query("languages", null, where, null,
					null, null, null);
			if (c.getCount() > 0) {
				return true;
			} else {
				c.close();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}
	}
	
	/**
	 * All six keys must be present, and "id", "messaging", "mis" and "weather" must be numeric;
	 * otherwise nothing is stored and false is returned.
	 */
	public boolean insertLanguage(JSONObject language) {
		try {
			ContentValues values = new ContentValues();
			values.put("language_id", language.getInt("id"));
			values.put("language_name", language.getString("name"));
			values.put("language_abbv", language.getString("abbreviation"));
			values.put("messaging", language.getInt("messaging"));
			values.put("mis", language.getInt("mis"));
			values.put("weather", language.getInt("weather"));
			
			ourDatabase.insertOrThrow("languages", null, values);
			Log.d("FIBR", "Status Id : " + language.getInt("id") + " saved");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return false;
		}

	}
	
	/**
	 * Keyed by language name, so two rows sharing a name leave only the last one read. A HashMap
	 * does not keep the ORDER BY order.
	 */
	public HashMap<String, Integer> getLanguges() {
		HashMap<String, Integer> languages = new HashMap<String,Integer>();
		try {

			String order_by = " language_name ASC";
			Cursor c = ourDatabase.query("languages", null, " 1 ", null,
					null, null, order_by);

			while (c.moveToNext()) {
				languages.put(
						c.getString(c.getColumnIndex("language_name")), 
						c.getInt(c.getColumnIndex("language_id")));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
		}
		
		// With no rows, or after an error, callers still get one entry: "English" mapped to 1.
		if(languages.size() == 0){
			languages.put("English", 1);
		}
		return languages;
	}
	

	private class DbHandler extends SQLiteOpenHelper {

		public DbHandler(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			// The factory argument is not used; null is always passed on.
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createDatabases(db);
		}

		/**
		 * Only the branch matching newVersion runs, and oldVersion is not consulted, so each
		 * branch must leave the schema complete for its version on its own.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion == 2){
				// Upgrading to version 2 drops workshop_attendance, so every stored attendance row
				// is lost before the table is recreated.
				db.execSQL("DROP TABLE IF EXISTS workshop_attendance");
				db.execSQL("CREATE TABLE workshop_attendance ( "
						+ "image TEXT NULL, "
						+ "workshop_attendance_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "workshop_farmer_name TEXT NOT NULL, "
						+ "workshop_farmer_local_id TEXT NOT NULL, "
						+ "workshop_farmer_server_id TEXT NOT NULL, "
						+ "workshop_id TEXT NOT NULL, "
						+ "workshop_name TEAXT NOT NULL, "
						+ "attendance_source TEXT NOT NULL, "
						+ "time_stamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
						+ "purchasing_clerk_id INTEGER NOT NULL DEFAULT 0, "
						+ "location TEXT NOT NULL, "
						+ "workshop_farmer_status INTEGER NOT NULL);");
			}
			else if(newVersion == 3){
				// ALTER TABLE throws if farmers already has a language column, and that aborts
				// this branch before the languages table is created.
				db.execSQL("ALTER TABLE " + "farmers ADD COLUMN " + "language TEXT");
				// IF NOT EXISTS leaves an existing languages table and its rows as they are.
				db.execSQL("CREATE TABLE IF NOT EXISTS languages ( "
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "language_id INTEGER NOT NULL, "
						+ "language_name TEXT NOT NULL, "
						+ "language_abbv TEXT NOT NULL, "
						+ "messaging INTEGER NOT NULL DEFAULT 0, "
						+ "mis INTEGER NOT NULL DEFAULT 0, "
						+ "weather INTEGER NOT NULL DEFAULT 0);");
			}
			else if(newVersion == 4){
				try{
					db.execSQL("ALTER TABLE " + "farmers ADD COLUMN " + "language TEXT");
				}
				catch(Exception e){
					// the column may already exist
				}
				//create the languages table
				db.execSQL("CREATE TABLE IF NOT EXISTS languages ( "
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "language_id INTEGER NOT NULL, "
						+ "language_name TEXT NOT NULL, "
						+ "language_abbv TEXT NOT NULL, "
						+ "messaging INTEGER NOT NULL DEFAULT 0, "
						+ "mis INTEGER NOT NULL DEFAULT 0, "
						+ "weather INTEGER NOT NULL DEFAULT 0);");
			}
		}

	}
}
