package org.altaria.fibr.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.altaria.fibr.model.Constant;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.InputCategory;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method catches its own exceptions, logs them through StaticUtils.saveErrorLogs and returns
 * an empty or partial list, null, 0 or false instead of throwing. ourDatabase must hold an open
 * database before any call; if it is null, the resulting exception is caught the same way.
 */
public class Database {
	private SQLiteDatabase ourDatabase;
    
    /**
     * Returns all repayments in table order. If reading a row throws, the list holds the rows read
     * before it. Never returns null.
     */
    public ArrayList<Repayment> getRepayments(){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("repayments", null, null, null, null, null, null);
    		Log.d("Repayments Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Repayment repayment = new Repayment();
            	repayment.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	repayment.setRepaymentId(cursor.getInt(cursor.getColumnIndex("repayment_id")));
            	repayment.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
            	repayment.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
            	repayment.setLocalLoanId(cursor.getInt(cursor.getColumnIndex("local_loan_id")));
            	repayment.setServerLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
            	repayment.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                repayment.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                repayment.setDateTimeInMilliSeconds(cursor.getLong(cursor.getColumnIndex("time_in_milliseconds")));
                repayment.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                repayment.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                repayment.setIsKind(cursor.getInt(cursor.getColumnIndex("is_kind")));
            	repayment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            	// Every repayment loaded from the database starts out selected.
            	repayment.setSelected(true);
            	
            	repayments.add(repayment);
            }
    		cursor.close();
			Log.d("FIBR", "Repayments Count: "+repayments.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return repayments;
    }
    
    public ArrayList<Repayment> getRepaymentsPending(){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		// Only rows with paytime_status_id below 4 are read, newest time_in_milliseconds
    		// first.
    		Cursor cursor = ourDatabase.query("repayments", null, "paytime_status_id < 4", null, null, null, "time_in_milliseconds DESC");
    		Log.d("Repayments Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Repayment repayment = new Repayment();
            	repayment.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	repayment.setRepaymentId(cursor.getInt(cursor.getColumnIndex("repayment_id")));
            	repayment.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
            	repayment.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
            	repayment.setLocalLoanId(cursor.getInt(cursor.getColumnIndex("local_loan_id")));
            	repayment.setServerLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
            	repayment.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                repayment.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                repayment.setDateTimeInMilliSeconds(cursor.getLong(cursor.getColumnIndex("time_in_milliseconds")));
                repayment.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                repayment.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                repayment.setIsKind(cursor.getInt(cursor.getColumnIndex("is_kind")));
            	repayment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            	repayment.setSelected(true);

            	// The loan is looked up once per row; a repayment whose server loan id finds no
            	// loan is dropped along with type 3 loans, so the result can be shorter than the
            	// cursor count logged above.
            	Loan loan = getServerLoan(repayment.getServerLoanId());

            	// Loans of type 3 are left out of the pending list
            	if(loan != null){
            		if(loan.getLoanTypeId() != 3){
            			repayments.add(repayment);
            		}
            	}
            }
    		cursor.close();
			Log.d("FIBR", "Repayments Count: "+repayments.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return repayments;
    }

    /**
     * Rows with status 0 are the ones selected here; on error the rows read so far are returned.
     */
    public ArrayList<Repayment> getUnSyncedRepayments(){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("repayments", null, "status = 0", null, null, null, null);
    		Log.d("Repayments Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Repayment repayment = new Repayment();
            	repayment.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	repayment.setRepaymentId(cursor.getInt(cursor.getColumnIndex("repayment_id")));
            	repayment.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
            	repayment.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
            	repayment.setLocalLoanId(cursor.getInt(cursor.getColumnIndex("local_loan_id")));
            	repayment.setServerLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
            	repayment.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                repayment.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                repayment.setDateTimeInMilliSeconds(cursor.getLong(cursor.getColumnIndex("time_in_milliseconds")));
                repayment.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                repayment.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                repayment.setIsKind(cursor.getInt(cursor.getColumnIndex("is_kind")));
            	repayment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            	repayment.setSelected(true);
            	
            	repayments.add(repayment);
            }
    		cursor.close();
			Log.d("FIBR", "Repayments Count: "+repayments.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return repayments;
    }
    
    /**
     * Newest local id first; both ids must match, so a repayment whose server ids are still unset
     * is not returned.
     */
    public ArrayList<Repayment> getRepayments(int serverLoanId, int serverFarmerId){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("repayments", null, 
    				"server_loan_id = " + serverLoanId + " AND server_farmer_id = " + serverFarmerId, null, null, null, "id DESC");
    		Log.d("Repayments Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Repayment repayment = new Repayment();
            	repayment.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	repayment.setRepaymentId(cursor.getInt(cursor.getColumnIndex("repayment_id")));
            	repayment.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
            	repayment.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
            	repayment.setLocalLoanId(cursor.getInt(cursor.getColumnIndex("local_loan_id")));
            	repayment.setServerLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
            	repayment.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                repayment.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                repayment.setDateTimeInMilliSeconds(cursor.getLong(cursor.getColumnIndex("time_in_milliseconds")));
                repayment.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                repayment.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                repayment.setIsKind(cursor.getInt(cursor.getColumnIndex("is_kind")));
            	repayment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            	repayment.setSelected(true);
            	
            	repayments.add(repayment);
            }
    		cursor.close();
			Log.d("FIBR", "Repayments Count: "+repayments.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return repayments;
    }
    
	/**
	 * Matches the local row id and writes the server id into repayment_id; status and paytime
	 * updates key on repayment_id, so they find the row only after this has run.
	 */
	public boolean updateRepaymentId(int repaymentId, int serverRepaymentId){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("repayment_id", serverRepaymentId);
    		
    		String where = "id = " + repaymentId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Repayment Id: "+serverRepaymentId+" id updated");
    		// The count of updated rows is not checked, so true is returned even when no row
    		// matched.
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Keys on the server repayment_id, not the local id.
     */
    public boolean updateRepaymentStatus(int serverRepaymentId, int status){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("status", status);
    		
    		String where = "repayment_id = " + serverRepaymentId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Repayment Id: "+serverRepaymentId+" status updated");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
   
    /**
     * Updates every repayment of that local farmer, not just one row.
     */
    public boolean updateRepaymentServerFarmerId(int farmerId, int serverFarmerId){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("server_farmer_id", serverFarmerId);
    		
    		String where = "local_farmer_id = " + farmerId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Loan Server Farmer Id: "+serverFarmerId+" id updated");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Updates every repayment linked to that local loan.
     */
    public boolean updateRepaymentServerLoanId(int loanId, int serverLoanId){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("server_loan_id", serverLoanId);
    		
    		String where = "local_loan_id = " + loanId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Repayment Loan Id: "+serverLoanId+" id updated");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * repaymentId here is matched against repayment_id, the server id, not the local id column.
     */
    public boolean updateRepaymentPaytimeDetails(int repaymentId, int paytimeStatusId, String paytimeId){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("paytime_status_id", paytimeStatusId);
    		values.put("paytime_id", paytimeId);
    		
    		String where = "repayment_id = " + repaymentId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Repayment Id Updated: "+"Paytime Status Id: "+paytimeStatusId+" - "+"Paytime Id: "+paytimeId);
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Uses the same status = 0 filter as getUnSyncedRepayments(), so the two agree; 0 is also
     * returned on error.
     */
    public int getUnSyncedRepaymentsCount(){
    	int count = 0;
    	try {
    		Cursor cursor = ourDatabase.query("repayments", null, "status = 0", null, null, null, null);
    		
    		count = cursor.getCount();
    		
        	cursor.close();
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return count;
    }
    
    public boolean saveConstants(JSONArray jsonArray){
    	try {
    		ourDatabase.query("constants", null, null, null, null, null, null);
    		
    		// insertConstant catches its own errors, so a failed row is only logged; true here
    		// means the loop finished, not that every constant was stored.
    		ourDatabase.beginTransaction();
    		    		
        	for(int i = 0; i< jsonArray.length(); i++){
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		insertConstant(jsonObject);
        	}
        	
        	ourDatabase.setTransactionSuccessful();
        	ourDatabase.endTransaction();
        	
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public boolean insertConstant(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("constant_id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		String value = "0";
    		// A JSON null value is stored as the string "0", so value is never null for rows
    		// written here.
    		if(!jsonObject.isNull("value")) value = jsonObject.getString("value");
    		values.put("value", value);
    		
    		// insertOrThrow throws on a constraint violation; that is caught below and returns
    		// false.
    		ourDatabase.insertOrThrow("constants", null, values);
    		Log.d("FIBR", "Constant Server Id : "+jsonObject.getInt("id")+" saved");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public ArrayList<Constant> getConstants(){
    	ArrayList<Constant> constants = new ArrayList<Constant>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("constants", null, null, null, null, null, null);
    		Log.d("Constants Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Constant constant = new Constant();
            	constant.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	constant.setConstantId(cursor.getInt(cursor.getColumnIndex("constant_id")));
            	constant.setName(cursor.getString(cursor.getColumnIndex("name")));
            	constant.setValue(cursor.getString(cursor.getColumnIndex("value")));
            	constants.add(constant);
            }
    		cursor.close();
			Log.d("FIBR", "Constants Count: "+constants.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return constants;
    }
    
    public Constant getConstant(String name){
    	try {
    		String where = "name = ?";
    		// String.valueOf turns a null name into the text "null", so a null argument looks up a
    		// constant with that literal name. If several rows share a name, only the first is
    		// returned; none gives null.
    		Cursor cursor = ourDatabase.query("constants", null, where, new String[]{String.valueOf(name)}, null, null, null);
    		
    		if(cursor.getCount() > 0){
    			cursor.moveToFirst();
    			
    			Constant constant = new Constant();
            	constant.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	constant.setConstantId(cursor.getInt(cursor.getColumnIndex("constant_id")));
            	constant.setName(cursor.getString(cursor.getColumnIndex("name")));
            	constant.setValue(cursor.getString(cursor.getColumnIndex("value")));
            	
            	cursor.close();
            	return constant;
    		}
    		cursor.close();
    		return null;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return null;
    }
    
    public boolean saveInputCategories(JSONArray jsonArray){
    	try {
    		ourDatabase.query("input_categories", null, null, null, null, null, null);
    		
    		// Each insertInputCategory call swallows its own errors, so a bad category is logged
    		// and skipped while the rest of the batch is still marked successful and committed.
    		// saveInputs, called per category, begins and ends its own transaction inside this
    		// one.
    		ourDatabase.beginTransaction();
    		
    		for(int i = 0; i< jsonArray.length(); i++){
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		insertInputCategory(jsonObject);
        	}
        	
        	ourDatabase.setTransactionSuccessful();
        	ourDatabase.endTransaction();
        	
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public boolean insertInputCategory(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		
    		// The products are saved before the category row, so if the category insert throws
    		// afterwards, its inputs are still written and this method returns false.
    		saveInputs(jsonObject.getJSONArray("products"));
    		
    		ourDatabase.insertOrThrow("input_categories", null, values);
    		Log.d("FIBR", "Input Category Id : "+jsonObject.getInt("id")+" saved");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public ArrayList<InputCategory> getInputCategories(){
    	ArrayList<InputCategory> inputCategories = new ArrayList<InputCategory>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("input_categories", null, null, null, null, null, null);
    		Log.d("Input Categories Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	InputCategory inputCategory = new InputCategory();
            	inputCategory.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	inputCategory.setName(cursor.getString(cursor.getColumnIndex("name")));
            	inputCategories.add(inputCategory);
            }
    		cursor.close();
			Log.d("FIBR", "Input Categories Count: "+inputCategories.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return inputCategories;
    }
    
    public InputCategory getInputCategory(int id){
    	try {
    		String where = "id = "+id;
    		Cursor cursor = ourDatabase.query("input_categories", null, where, null, null, null, null);
    		
    		// Only the first matching row is used; an unknown id returns null.
    		if(cursor.getCount() > 0){
    			cursor.moveToFirst();
    			
    			InputCategory inputCategory = new InputCategory();
    			inputCategory.setId(cursor.getInt(cursor.getColumnIndex("id")));
    			inputCategory.setName(cursor.getString(cursor.getColumnIndex("name")));
            	
            	cursor.close();
            	return inputCategory;
    		}
    		cursor.close();
    		return null;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return null;
    }
    
    public boolean saveInputs(JSONArray jsonArray){
    	try {
    		ourDatabase.query("inputs", null, null, null, null, null, null);
    		
    		// insertInput catches its own errors, so one bad product does not stop the others;
    		// true only means every array element was read.
    		ourDatabase.beginTransaction();
    		
    		for(int i = 0; i< jsonArray.length(); i++){
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		insertInput(jsonObject);
        	}
        	
        	ourDatabase.setTransactionSuccessful();
        	ourDatabase.endTransaction();
        	
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public boolean insertInput(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("input_id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		values.put("input_price", jsonObject.getString("price"));
    		int hasimage = 0;
    		if(!jsonObject.isNull("has_product_image"))if(jsonObject.getBoolean("has_product_image")) hasimage = 1;
    		String image = "";
    		// The image name is built from the server id, e.g. id 42 gives "p_42.jpg"; a missing,
    		// null or false has_product_image leaves it empty.
    		if(hasimage == 1) image = "p_"+jsonObject.getInt("id")+".jpg";
    		values.put("image", image);
    		values.put("input_category_id", jsonObject.getString("product_category_type_id"));
    		
    		int yourstock = 0;
    		// Null or absent stock counts are stored as 0 rather than left unset.
    		if(!jsonObject.isNull("your_stock")) yourstock = jsonObject.getInt("your_stock");
    		values.put("current_stock", yourstock);
    		
    		int allinstock = 0;
    		if(!jsonObject.isNull("all_in_stock")) allinstock = jsonObject.getInt("all_in_stock");
    		values.put("total_stock", allinstock);
    		
    		ourDatabase.insertOrThrow("inputs", null, values);
    		Log.d("FIBR", "Input Id : "+jsonObject.getInt("id")+" saved");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    public ArrayList<Input> getInputs(){
    	ArrayList<Input> inputs = new ArrayList<Input>();
    	
    	try {
    		Cursor cursor = ourDatabase.query("inputs", null, null, null, null, null, null);
    		Log.d("Inputs Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Input input = new Input();
            	input.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	input.setInputId(cursor.getInt(cursor.getColumnIndex("input_id")));
            	input.setName(cursor.getString(cursor.getColumnIndex("name")));
            	String price = cursor.getString(cursor.getColumnIndex("input_price"));
            	// The price is stored as text and parsed here; a value Double.parseDouble cannot
            	// read throws, and the outer catch returns only the inputs read before that row.
            	input.setPrice(Double.parseDouble(price));
            	String image =  cursor.getString(cursor.getColumnIndex("image"));
            	input.setImage(image);
            	input.setInputCategoryId(cursor.getInt(cursor.getColumnIndex("input_category_id")));
            	input.setCurrentStock(cursor.getInt(cursor.getColumnIndex("current_stock")));
            	input.setTotalStock(cursor.getInt(cursor.getColumnIndex("total_stock")));
            	inputs.add(input);
            }
    		cursor.close();
			Log.d("FIBR", "Inputs Count: "+inputs.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return inputs;
    }
    
    public ArrayList<Input> getInputs(int inputCategoryId){
    	ArrayList<Input> inputs = new ArrayList<Input>();
    	
    	try {
    		// Inputs whose category id is not this value are excluded; an unknown category gives
    		// an empty list.
    		String where = "input_category_id = "+inputCategoryId;
    		Cursor cursor = ourDatabase.query("inputs", null, where, null, null, null, null);
    		Log.d("Inputs Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Input input = new Input();
            	input.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	input.setInputId(cursor.getInt(cursor.getColumnIndex("input_id")));
            	input.setName(cursor.getString(cursor.getColumnIndex("name")));
            	String price = cursor.getString(cursor.getColumnIndex("input_price"));
            	// Same text-to-double parse as in getInputs(); a bad price ends the loop early
            	// with a partial list.
            	input.setPrice(Double.parseDouble(price));
            	String image =  cursor.getString(cursor.getColumnIndex("image"));
            	input.setImage(image);
            	input.setInputCategoryId(cursor.getInt(cursor.getColumnIndex("input_category_id")));
            	input.setCurrentStock(cursor.getInt(cursor.getColumnIndex("current_stock")));
            	input.setTotalStock(cursor.getInt(cursor.getColumnIndex("total_stock")));
            	inputs.add(input);
            }
    		cursor.close();
			Log.d("FIBR", "Inputs Count: "+inputs.size());
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return inputs;
    }
    
}
