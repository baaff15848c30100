package org.altaria.fibr.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.LoanStatus;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.model.Location;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.model.Region;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method catches every exception, records it with StaticUtils.saveErrorLogs and reports
 * failure as null, false or an empty list instead of throwing. Callers must check the return
 * value.
 */
public class Database {


	private SQLiteDatabase ourDatabase;

	
	// inputs table methods

	
	public Input getInput(int inputId){

		Input input = null;

		try {

			// inputId is an int, so concatenation always yields a plain numeric comparison such as
			// input_id = 42.
			String query = "input_id" + " = " + inputId;

			Cursor cursor = ourDatabase.query("inputs", null, query, null, null, null, null);
			 
			// Only the first row is read if several rows share the same input_id.
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				input = new Input();

				input.setId(cursor.getInt(cursor.getColumnIndex("id")));
				input.setInputId(cursor.getInt(cursor.getColumnIndex("input_id")));
				input.setName(cursor.getString(cursor.getColumnIndex("name")));
				// The price column is read as text and parsed, e.g. "12.50" becomes 12.5. A null
				// or non-numeric value throws, and the method returns null.
				input.setPrice(Double.parseDouble(cursor.getString(cursor.getColumnIndex("input_price"))));
				input.setImage(cursor.getString(cursor.getColumnIndex("image")));
				input.setInputCategoryId(cursor.getInt(cursor.getColumnIndex("input_category_id")));
				input.setCurrentStock(cursor.getInt(cursor.getColumnIndex("current_stock")));
				input.setTotalStock(cursor.getInt(cursor.getColumnIndex("total_stock")));

			}

			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return input;

	}
	
	/**
	 * Sets stock to the given absolute value; it is not added to the current value.
	 */
	public boolean updateInputStock(int inputId, int currentStock){

		try {

			ContentValues values = new ContentValues();

			values.put("current_stock", currentStock);

			String whereClause = "input_id" + " = " + inputId;

			// The affected-row count is ignored, so the method returns true even when no input has
			// this input_id.
			ourDatabase.update("inputs", values, whereClause, null);

			Log.d("FIBR", "Input Id " + inputId + "updated with current stock: " + currentStock);

			return true;

		} catch (Exception ex) {

			ex.printStackTrace();
			StaticUtils.saveErrorLogs(ex);

		}

		return false;
	}

	
	// loan types table methods
	
	public boolean saveLoanTypes(JSONArray loantypes){

		try {

			ourDatabase.query("loan_types", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < loantypes.length(); i++){

				// insertLoanType catches its own errors. A row that fails is logged and skipped
				// while the other rows still commit, and this method still returns true. Only a
				// non-object array element reaches the outer catch and makes it return false.
				insertLoanType(loantypes.getJSONObject(i));
				
			}
			
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public boolean insertLoanType(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			// The JSON "id" is stored as loan_type_id. The local "id" column is separate, and both
			// are copied into the model on read.
			values.put("loan_type_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			// Kept as the JSON string. getLoanTypes and getLoanType parse it back with
			// Double.parseDouble, e.g. "7.5" becomes 7.5.
			values.put("interest_rate", object.getString("interest_rate"));
			
			ourDatabase.insertOrThrow("loan_types", null, values);

			Log.d("FIBR", "Loan Type Id : " + object.getInt("id") + " saved");

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}
	
	/**
	 * Never returns null. An empty table or an early failure gives an empty list, and a failure
	 * partway through gives the rows read so far.
	 */
	public ArrayList<LoanType> getLoanTypes(){

		ArrayList<LoanType> loantypes = new ArrayList<LoanType>();

		try {

			Cursor cursor = ourDatabase.query("loan_types", null, null, null, null, null, null);
			
			Log.d("Loan Types Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				LoanType type = new LoanType();

				type.setId(cursor.getInt(cursor.getColumnIndex("id")));
				type.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
				type.setName(cursor.getString(cursor.getColumnIndex("name")));
				type.setInterestRate(Double.parseDouble(cursor.getString(cursor.getColumnIndex("interest_rate"))));
				
				loantypes.add(type);

			}
			cursor.close();
			
			Log.d("FIBR", "Loan Types Count: " + loantypes.size());

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return loantypes;

	}
	
	/**
	 * Keyed by the server loan_type_id. Returns null when there is no match or when reading fails.
	 */
	public LoanType getLoanType(int loantypeId){

		LoanType loantype = null;

		try {

			String query = "loan_type_id" + " = " + loantypeId;

			Cursor cursor = ourDatabase.query("loan_types", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				loantype = new LoanType();

				loantype.setId(cursor.getInt(cursor.getColumnIndex("id")));
				loantype.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
				loantype.setName(cursor.getString(cursor.getColumnIndex("name")));
				loantype.setInterestRate(Double.parseDouble(cursor.getString(cursor.getColumnIndex("interest_rate"))));

			}
			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return loantype;

	}
	
	// period types table methods
	
	public boolean savePeriodTypes(JSONArray periodTypes){

		try {

			ourDatabase.query("period_types", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			// Same rule as saveLoanTypes: per-row failures are logged and skipped inside the
			// transaction, and the result is still true.
			for (int i = 0; i < periodTypes.length(); i++){

				insertPeriodTypes(periodTypes.getJSONObject(i));

			}

			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public boolean insertPeriodTypes(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("period_type_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			// getInt truncates a fractional JSON number, e.g. 7.9 becomes 7.
			values.put("number_of_days", object.getInt("number_of_days"));
			// Stored as an int, so a fractional rate from the server loses its fraction here.
			values.put("default_rate", object.getInt("default_rate"));

			ourDatabase.insertOrThrow("period_types", null, values);

			Log.d("FIBR", "Period Type Id : " + object.getInt("id") + " saved");

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public ArrayList<PeriodType> getPeriodTypes(){

		ArrayList<PeriodType> periodTypes = new ArrayList<PeriodType>();

		try {

			Cursor cursor = ourDatabase.query("period_types", null, null, null, null, null, null);
			
			Log.d("Period Types Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				PeriodType periodType = new PeriodType();

				periodType.setId(cursor.getInt(cursor.getColumnIndex("id")));
				periodType.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
				periodType.setName(cursor.getString(cursor.getColumnIndex("name")));
				periodType.setNumberOfDays(cursor.getInt(cursor.getColumnIndex("number_of_days")));
				periodType.setDefaultRate(cursor.getInt(cursor.getColumnIndex("default_rate")));

				periodTypes.add(periodType);

			}
			cursor.close();
			
			Log.d("FIBR", "Period Types Count: " + periodTypes.size());

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}
		
		return periodTypes;

	}
	
	/**
	 * Keyed by the server period_type_id. Returns null when there is no match or on failure.
	 */
	public PeriodType getPeriodType(int periodtypeId){

		PeriodType periodtype = null;

		try {

			String query = "period_type_id" + " = " + periodtypeId;

			Cursor cursor = ourDatabase.query("period_types", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				periodtype = new PeriodType();

				periodtype.setId(cursor.getInt(cursor.getColumnIndex("id")));
				periodtype.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
				periodtype.setName(cursor.getString(cursor.getColumnIndex("name")));
				periodtype.setNumberOfDays(cursor.getInt(cursor.getColumnIndex("number_of_days")));
				periodtype.setDefaultRate(cursor.getInt(cursor.getColumnIndex("default_rate")));

			}
			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return periodtype;

	}

	
	// LoanStatuses Table Methods
	
	public boolean saveLoanStatus(JSONArray loanstatus){

		try {

			ourDatabase.query("loan_status", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < loanstatus.length(); i++){

				// Same rule as saveLoanTypes: a failing row is skipped and the rest still commit.
				insertLoanStatus(loanstatus.getJSONObject(i));

			}

			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public boolean insertLoanStatus(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("loan_status_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			// getString throws when "description" is absent. The insert is then skipped and false
			// is returned.
			values.put("description", object.getString("description"));

			ourDatabase.insertOrThrow("loan_status", null, values);

			Log.d("FIBR", "Loan Status Id : " + object.getInt("id") + " saved");
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public ArrayList<LoanStatus> getLoanStatuses(){

		ArrayList<LoanStatus> loanstatuses = new ArrayList<LoanStatus>();

		try {

			Cursor cursor = ourDatabase.query("loan_status", null, null, null, null, null, null);
			
			Log.d("Loan Statuses Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				LoanStatus status = new LoanStatus();

				status.setId(cursor.getInt(cursor.getColumnIndex("id")));
				status.setLoanStatusId(cursor.getInt(cursor.getColumnIndex("loan_status_id")));
				status.setName(cursor.getString(cursor.getColumnIndex("name")));
				status.setDescription(cursor.getString(cursor.getColumnIndex("description")));

				loanstatuses.add(status);

			}
			
			cursor.close();
			
			Log.d("FIBR", "Loan Statuses Count: " + loanstatuses.size());

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return loanstatuses;

	}
	
	/**
	 * Keyed by the server loan_status_id. Returns null when there is no match or on failure.
	 */
	public LoanStatus getLoanStatus(int statusId){

		LoanStatus loanstatus = null;

		try {

			String query = "loan_status_id" + " = " + statusId;

			Cursor cursor = ourDatabase.query("loan_status", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				loanstatus = new LoanStatus();

				loanstatus.setId(cursor.getInt(cursor.getColumnIndex("id")));
				loanstatus.setLoanStatusId(cursor.getInt(cursor.getColumnIndex("loan_status_id")));
				loanstatus.setName(cursor.getString(cursor.getColumnIndex("name")));
				loanstatus.setDescription(cursor.getString(cursor.getColumnIndex("description")));

			}
			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return loanstatus;

	}


	// Locations Table Methods

	public boolean saveLocations(JSONArray locations){

		try {

			ourDatabase.query("locations", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < locations.length(); i++){

				insertLocation(locations.getJSONObject(i));

			}

			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public boolean insertLocation(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("location_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			values.put("region_id", object.getInt("region_id"));
			// A JSON null is stored as an empty string, so readers get "" rather than null for a
			// location without coordinates.
			values.put("latitude", object.isNull("latitude") ? "" : object.getString("latitude"));
			values.put("longitude", object.isNull("longitude") ? "" : object.getString("longitude"));
			// Rows loaded from the server start at status 1. getLocationsUnsynced only returns
			// rows with status 0, so these are not picked up there.
			values.put("status", 1);

			ourDatabase.insertOrThrow("locations", null, values);

			Log.d("FIBR", "Location Id : " + object.getInt("id") + " saved");
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	/**
	 * name is used only in the log message and is never written. status decides whether the row
	 * later appears in getLocationsUnsynced: 0 includes it.
	 */
	public boolean updateLocation(int locationId, String name, String latitude, String longitude, int status){

		try {

			ContentValues values = new ContentValues();

			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("status", status);

			String whereClause = "location_id" + " = " + locationId;

			// The affected-row count is ignored, so true is returned even when locationId matches
			// nothing.
			ourDatabase.update("locations", values, whereClause, null);

			Log.d("FIBR", "Location " + name + "(Location Id: " + locationId + ") coordinates updated with: " + latitude + ", " + longitude);

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}
	
	public ArrayList<Location> getLocations(){

		ArrayList<Location> locations = new ArrayList<Location>();

		try {

			Cursor cursor = ourDatabase.query("locations", null, null, null, null, null, null);
			
			Log.d("Locations Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				Location location = new Location();

				location.setId(cursor.getInt(cursor.getColumnIndex("id")));
				location.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
				location.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				location.setName(cursor.getString(cursor.getColumnIndex("name")));
				location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

				locations.add(location);

			}
			
			cursor.close();
			
			Log.d("Locations Count", cursor.getCount() + "");

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return locations;

	}
	
	/**
	 * Selects rows whose status is 0, which only updateLocation in this class can set.
	 */
	public ArrayList<Location> getLocationsUnsynced(){

		ArrayList<Location> locations = new ArrayList<Location>();

		try {

			String query = "status = 0";

			Cursor cursor = ourDatabase.query("locations", null, query, null, null, null, null);
			
			Log.d("Locations Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				Location location = new Location();

				location.setId(cursor.getInt(cursor.getColumnIndex("id")));
				location.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
				location.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				location.setName(cursor.getString(cursor.getColumnIndex("name")));
				location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

				locations.add(location);

			}
			
			cursor.close();
			
			Log.d("Locations Count", cursor.getCount() + "");

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return locations;

	}

	/**
	 * Substring match on name: key "kum" matches any name containing "kum". SQLite LIKE ignores
	 * ASCII case, and a % or _ inside key acts as a wildcard.
	 */
	public ArrayList<Location> getFilteredLocations(String key){

		ArrayList<Location> locations = new ArrayList<Location>();

		try {

			String whereClause = "name LIKE ?";

			// key is passed as a bound argument, not spliced into the SQL. A null key becomes the
			// literal pattern "%null%".
			Cursor cursor = ourDatabase.query("locations", null, whereClause, new String[]{"%" + key + "%"}, null, null, null);
			
			Log.d("Locations Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				Location location = new Location();

				location.setId(cursor.getInt(cursor.getColumnIndex("id")));
				location.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
				location.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				location.setName(cursor.getString(cursor.getColumnIndex("name")));
				location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

				locations.add(location);

			}
			
			cursor.close();
			
			Log.d("Locations Count", cursor.getCount() + "");

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return locations;

	}

	/**
	 * Same matching as getFilteredLocations, but returns names only, in table order.
	 */
	public ArrayList<String> getLocations(String key){

		ArrayList<String> arraylist = new ArrayList<String>();

		try {

			String whereClause = "name LIKE ?";

			// The extra trailing null is the limit argument, so all matches are returned.
			Cursor cursor = ourDatabase.query("locations", null, whereClause, new String[]{"%" + key + "%"}, null, null, null, null);

			while (cursor.moveToNext()){

				arraylist.add(cursor.getString(cursor.getColumnIndex("name")));

			}

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return arraylist;

	}
	
	public Location getLocation(int locationId){

		Location location = null;

		try {

			String query = "location_id" + " = " + locationId;

			Cursor cursor = ourDatabase.query("locations", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				location = new Location();

				location.setId(cursor.getInt(cursor.getColumnIndex("id")));
				location.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
				location.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				location.setName(cursor.getString(cursor.getColumnIndex("name")));
				location.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
				location.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

			}

			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return location;

	}
	
	/**
	 * Exact name match. If several locations share a name, only the first row is returned.
	 */
	public Location getLocation(String location){

		Location newLocation = null;

		try {

			String query = "name = ?";

			// String.valueOf turns a null argument into the text "null", which is then looked up
			// as a name.
			Cursor cursor = ourDatabase.query("locations", null, query, new String[]{String.valueOf(location)}, null, null, null);

			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				newLocation = new Location();

				newLocation.setId(cursor.getInt(cursor.getColumnIndex("id")));
				newLocation.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
				newLocation.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				newLocation.setName(cursor.getString(cursor.getColumnIndex("name")));
				newLocation.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
				newLocation.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

			}
			
			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return newLocation;

	}

	
	// Region Table Methods
	
	
	public boolean saveRegions(JSONArray regions){

		try {

			ourDatabase.query("regions", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < regions.length(); i++){

				insertRegion(regions.getJSONObject(i));

			}

			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}
	public boolean insertRegion(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("region_id", object.getInt("id"));
			values.put("name", object.getString("name"));

			ourDatabase.insertOrThrow("regions", null, values);

			Log.d("FIBR", "Region Id : " + object.getInt("id") + " saved");
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

	public ArrayList<Region> getRegions(){

		ArrayList<Region> regions = new ArrayList<Region>();

		try {

			Cursor cursor = ourDatabase.query("regions", null, null, null, null, null, null);
			
			Log.d("Region Count", cursor.getCount() + "");

			while (cursor.moveToNext()){

				Region region = new Region();

				region.setId(cursor.getInt(cursor.getColumnIndex("id")));
				region.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				region.setName(cursor.getString(cursor.getColumnIndex("name")));

				regions.add(region);

			}
			
			cursor.close();
			
			Log.d("Region Count", cursor.getCount() + "");

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return regions;

	}
	
	/**
	 * Keyed by the server region_id. Returns null when there is no match or on failure.
	 */
	public Region getRegion(int regionId){

		Region region = null;

		try {

			String query = "region_id" + " = " + regionId;

			Cursor cursor = ourDatabase.query("regions", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				region = new Region();

				region.setId(cursor.getInt(cursor.getColumnIndex("id")));
				region.setRegionId(cursor.getInt(cursor.getColumnIndex("region_id")));
				region.setName(cursor.getString(cursor.getColumnIndex("name")));

			}
			
			cursor.close();

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

			return null;

		}

		return region;

	}

	
	
	// Crop Table Methods
	
	public boolean saveCrops(JSONArray crops){

		try {

			ourDatabase.query("crops", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < crops.length(); i++){

				// Each element is inserted through the one-argument overload. An element that is
				// not a JSON object throws here and sends the method to the outer catch, returning
				// false.
				insertCrop(crops.getJSONObject(i));

			}

			// Runs exactly once after the loop, inside the same transaction, even when crops is
			// empty.
			insertCrop();

			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}

}
