package org.altaria.fibr.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;
import java.util.Date;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access over the app's SQLite tables (farmers, loans). Every public method catches all
 * exceptions, prints them and passes them to StaticUtils.saveErrorLogs. It then returns a neutral
 * value (null, false, 0 or -1) instead of throwing, so callers must check the result.
 */
public class Database {
    private SQLiteDatabase ourDatabase;

    /**
     * Looks up a farmer by its created_at text. The value must match the stored string exactly, so
     * it must be in the same format that updateFarmer writes.
     */
    public Farmer getFarmer2 (String createdAt)
    {
        try
        {
            String whereClause = "created_at = ?";

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, new String[]{String.valueOf(createdAt)}, null, null, null);

            // Only the first matching row is read. Other rows with the same created_at are
            // ignored.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                Farmer farmer = new Farmer();

                farmer.setId(cursor.getInt(cursor.getColumnIndex("id")));
                farmer.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                farmer.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                farmer.setName(cursor.getString(cursor.getColumnIndex("name")));
                farmer.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                farmer.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                farmer.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                farmer.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                farmer.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                farmer.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                farmer.setImage(cursor.getString(cursor.getColumnIndex("image")));
                farmer.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                farmer.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                farmer.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                farmer.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                // status is read as text and parsed. A null or non-numeric value makes parseInt
                // throw, and the method then returns null, the same as when no row matches.
                farmer.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                farmer.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                farmer.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                farmer.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));

                cursor.close();

                return farmer;
            }
            else
            {
                cursor.close();

                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return null;
        }
    }

    /**
     * Looks up a farmer by local row id. Returns null when no row matches or any read fails.
     */
    public Farmer getLocalFarmer (long id)
    {
        try
        {
            String whereClause = "id = " + id;

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, null, null, null, null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                Farmer farmer = new Farmer();

                farmer.setId(cursor.getInt(cursor.getColumnIndex("id")));
                farmer.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                farmer.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                farmer.setName(cursor.getString(cursor.getColumnIndex("name")));
                farmer.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                farmer.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                farmer.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                farmer.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                farmer.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                farmer.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                farmer.setImage(cursor.getString(cursor.getColumnIndex("image")));
                farmer.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                farmer.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                farmer.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                farmer.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                farmer.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                farmer.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                farmer.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                farmer.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));

                cursor.close();

                return farmer;
            }
            else
            {
                cursor.close();

                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return null;
        }
    }

    public Farmer getServerFarmer (int farmerId)
    {
        try
        {
            // Farmers not yet synced keep server_farmer_id 0 (see getNonRegisteredFarmerCount).
            // Passing 0 therefore returns an arbitrary one of them rather than null.
            String whereClause = "server_farmer_id = " + farmerId;

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, null, null, null, null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                Farmer farmer = new Farmer();

                farmer.setId(cursor.getInt(cursor.getColumnIndex("id")));
                farmer.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                farmer.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                farmer.setName(cursor.getString(cursor.getColumnIndex("name")));
                farmer.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                farmer.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                farmer.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                farmer.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                farmer.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                farmer.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                farmer.setImage(cursor.getString(cursor.getColumnIndex("image")));
                farmer.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                farmer.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                farmer.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                farmer.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                farmer.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                farmer.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                farmer.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                farmer.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));

                cursor.close();

                return farmer;
            }
            else
            {
                cursor.close();

                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return null;
        }
    }

    /**
     * Overwrites the editable profile fields and stamps updated_at. purchasing_clerk_id,
     * server_farmer_id, generated_id_status and created_at are not changed.
     */
    public boolean updateFarmer (int id, int serverFarmerId, String name, String language, String phone, int age,
    String year_of_birth, String primary_crop, int genderId, String image, String location, String voterId,
    String voterImage, String generatedId, int status)
    {
        try
        {
            // Timestamp in the device's default time zone with a 24-hour clock, as "yyyy-MM-dd
            // HH:mm:ss". It is stored as text, so string order equals time order.
            String updatedAt = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("phone", phone);
            cv.put("gender_id", genderId);
            cv.put("image", image);
            cv.put("age", age);
            cv.put("language", language);
            cv.put("year_of_birth", year_of_birth);
            cv.put("primary_crop", primary_crop);
            cv.put("location", location);
            cv.put("id_number", voterId);
            cv.put("id_image", voterImage);
            cv.put("generated_id", generatedId);
            cv.put("status", status);
            cv.put("updated_at", updatedAt);

            // Both ids must match. A row whose server_farmer_id has since changed is left
            // untouched. The row count from update is not checked, so true means "no exception",
            // not "a row changed".
            String whereClause = "id = " + id + " AND server_farmer_id = " + serverFarmerId;

            ourDatabase.update("farmers", cv, whereClause, null);

            Log.d("FIBR", "Farmer with local id: " + id + " and server id: "
            + serverFarmerId + " updated");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    /**
     * Updates the id-generation fields by local row id and stamps updated_at.
     */
    public boolean updateLocalFarmer (int id, String generatedId, int status, int generatedIdStatus)
    {
        try
        {
            String updatedAt = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

            ContentValues cv = new ContentValues();
            cv.put("generated_id", generatedId);
            cv.put("generated_id_status", generatedIdStatus);
            cv.put("status", status);
            cv.put("updated_at", updatedAt);

            String whereClause = "id = " + id;

            ourDatabase.update("farmers", cv, whereClause, null);

            Log.d("FIBR", "Farmer with generated id: " + generatedId + " updated");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    public boolean updateServerFarmer (int serverId, String generatedId, int status, int generatedIdStatus)
    {
        try
        {
            String updatedAt = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

            ContentValues cv = new ContentValues();
            cv.put("generated_id", generatedId);
            cv.put("generated_id_status", generatedIdStatus);
            cv.put("status", status);
            cv.put("updated_at", updatedAt);

            // Matches every row with this server id. With serverId 0 that means all unsynced
            // farmers.
            String whereClause = "server_farmer_id = " + serverId;

            ourDatabase.update("farmers", cv, whereClause, null);

            Log.d("FIBR", "Farmer with generated id: " + generatedId + " updated");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    public boolean updateFarmer (String generatedId, int status, int generatedIdStatus)
    {
        try
        {
            String updatedAt = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

            ContentValues cv = new ContentValues();
            cv.put("generated_id", generatedId);
            cv.put("generated_id_status", generatedIdStatus);
            cv.put("status", status);
            cv.put("updated_at", updatedAt);

            // Matches by generated_id and writes the same value back. Every row sharing that
            // generated_id gets the new statuses.
            String whereClause = "generated_id = ?";

            ourDatabase.update("farmers", cv, whereClause, new String[]{String.valueOf(generatedId)});

            Log.d("FIBR", "Farmer with generated id: " + generatedId + " updated");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    /**
     * Links a locally created farmer to the id the server assigned. Returns true only if none of
     * the steps threw.
     */
    public boolean updateServerFarmerId (Context context, int localFarmerId, int serverFarmerId)
    {
        try
        {
            ContentValues cv = new ContentValues();

            cv.put("server_farmer_id", serverFarmerId);

            String whereClause = "id = " + localFarmerId;

            ourDatabase.update("farmers", cv, whereClause, null);

            Log.d("FIBR", "Local Farmer Id: " + localFarmerId + " updated with Server Farmer Id: " + serverFarmerId);

            // Steps run in this order: the farmer row first, then the loan and repayment rows that
            // point at the same local farmer. The broadcast goes last, so receivers read ids that
            // are already rewritten. The steps are separate statements, not one transaction.
            updateLoanServerFarmerId(localFarmerId, serverFarmerId);

            updateRepaymentServerFarmerId(localFarmerId, serverFarmerId);

            // Receivers get both ids as int extras "local_farmer_id" and "server_farmer_id".
            context.sendBroadcast(new Intent("org.altaria.fibr.UPDATE_FARMER_IDS_BROADCAST")
                    .putExtra("local_farmer_id", localFarmerId)
                    .putExtra("server_farmer_id", serverFarmerId));

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    public boolean updateFarmerStatus (int serverFarmerId, int status)
    {
        try
        {
            ContentValues cv = new ContentValues();

            cv.put("status", status);

            // Unlike the other farmer updates, this one leaves updated_at unchanged.
            String whereClause = "server_farmer_id = " + serverFarmerId;

            ourDatabase.update("farmers", cv, whereClause, null);

            Log.d("FIBR", "Farmer Server Id: " + serverFarmerId + " status updated");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    public int getFarmerCount ()
    {
        try
        {
            int count;

            // Every row is fetched just to read the count. On error 0 is returned, which looks the
            // same as an empty table.
            Cursor cursor = ourDatabase.query("farmers", null, null, null, null, null, null);

            count = cursor.getCount();

            cursor.close();

            return count;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return 0;
        }
    }

    public int getNonRegisteredFarmerCount ()
    {
        try
        {
            int count;

            // Counts rows that have no server id and status 0, using the same 0 that
            // getServerFarmer would match.
            String whereClause = "server_farmer_id = 0 AND status = 0";

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, null, null, null, null);

            count = cursor.getCount();

            cursor.close();

            return count;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return 0;
        }
    }

    public int getUpdatedFarmerCount ()
    {
        try
        {
            int count;

            // Counts rows that already have a server id and have status 2.
            String whereClause = "server_farmer_id != 0 AND status = 2";

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, null, null, null, null);

            count = cursor.getCount();

            cursor.close();

            return count;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return 0;
        }
    }

    public boolean saveLoans (JSONArray loans)
    {
        try
        {
            ourDatabase.query("loans", null, null, null, null, null, null);

            // All loans and repayments of one call share this transaction. They are committed
            // together only after the whole loop finishes.
            ourDatabase.beginTransaction();

            for (int i = 0; i < loans.length(); i++)
            {
                insertLoan(loans.getJSONObject(i));

                // insertLoan catches its own errors and returns false, so a loan that fails to
                // insert is skipped and its repayments are still saved. A missing
                // "loan_repayments" array throws here and leaves the loop before the transaction
                // is marked successful.
                saveRepayments(loans.getJSONObject(i).getJSONArray("loan_repayments"));
            }

            ourDatabase.setTransactionSuccessful();

            ourDatabase.endTransaction();

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    /**
     * Maps one server loan object to a loans row. status is always 1 here; it is put twice and the
     * second put has the same value.
     */
    public boolean insertLoan (JSONObject loan)
    {
        try
        {
            String generatedId;

            ContentValues values = new ContentValues();

            values.put("server_loan_id", loan.getInt("id"));
            // Loans built from server JSON always get local_farmer_id 0. Here the farmer is
            // identified only by server_farmer_id.
            values.put("local_farmer_id", 0);
            values.put("server_farmer_id", loan.getInt("farmer_id"));
            values.put("purchasing_clerk_id", loan.getInt("purchasing_clerk_id"));
            values.put("loan_type_id", loan.getInt("loan_type_id"));
            // Money fields are stored from the JSON as strings here. The other insertLoan overload
            // stores them as doubles.
            values.put("principal", loan.getString("principal"));
            values.put("cummulative_interest", loan.getString("cummulative_interest"));
            values.put("amount_requested", loan.getString("amount_requested"));
            // Nullable text fields become "" and nullable ints become 0, so the row never holds
            // SQL NULL for them. Required keys use plain getInt/getString, which throw when a key
            // is missing. The catch then returns false and no row is written.
            values.put("purpose", loan.isNull("purpose") ? "" : loan.getString("purpose"));
            values.put("period_type_id", loan.getInt("period_type_id"));
            values.put("loan_period", loan.getInt("loan_period"));
            values.put("grant_date", loan.isNull("grant_date") ? "" : loan.getString("grant_date"));
            values.put("product_id", loan.isNull("product_id") ? 0 : loan.getInt("product_id"));
            values.put("quantity", loan.isNull("quantity") ? 0 : loan.getInt("quantity"));
            values.put("created_at", loan.getString("created_at"));

            int voiceSignature1 = loan.isNull("has_voice_signature_1") ? 0 : loan.getInt("has_voice_signature_1");

            int voiceSignature2 = loan.isNull("has_voice_signature_2") ? 0 : loan.getInt("has_voice_signature_2");

            // A set flag stores a file name stem built from the server loan id, not audio. With id
            // 42 this gives "voice_signature_1_42." (trailing dot, no extension). A null or 0 flag
            // stores "".
            values.put("voice_signature_1", voiceSignature1 == 0 ? "" : "voice_signature_1_" + loan.getInt("id") + ".");
            values.put("voice_signature_2", voiceSignature2 == 0 ? "" : "voice_signature_2_" + loan.getInt("id") + ".");

            values.put("loan_state_id", loan.getInt("loan_status_id"));

            // A null paytime_status_id defaults to 1, not 0, unlike the other nullable ints here.
            values.put("paytime_status_id", loan.isNull("paytime_status_id") ? 1 : loan.getInt("paytime_status_id"));
            values.put("paytime_id", loan.isNull("paytime_id") ? "" : loan.getString("paytime_id"));

            Log.d("FIBR", "Server Loan State Id : " + loan.getInt("loan_status_id"));

            if (loan.getJSONArray("connected_surveys").length() == 0)
            {
                generatedId = "";
            }
            else
            {
                generatedId = loan.getJSONArray("connected_surveys").getJSONObject(0).getString("response_id");
            }

            values.put("generated_id", generatedId);
            values.put("status", 1);
            values.put("generated_id_status", !generatedId.isEmpty() ? 1 : 0);
            values.put("device_id", loan.isNull("device_id") ? "" : loan.getString("device_id"));
            values.put("status", 1);

            // insertOrThrow raises on a constraint failure instead of returning -1. The catch
            // below turns that into false.
            ourDatabase.insertOrThrow("loans", null, values);

            Log.d("FIBR", "Loan Server Id : " + loan.getInt("id") + " with Server Farmer Id: " + loan.getInt("farmer_id")
                    + " saved");

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return false;
        }
    }

    /**
     * Inserts a loan captured on the device. Unlike the JSON overload, the caller supplies
     * local_farmer_id, payment_status and generated_id directly, and no defaults are applied.
     */
    public long insertLoan (int localFarmerId, int farmerId, int purchasingClerkId, int loanTypeId, double principal,
                            double cummulativeInterest, double amountRequested, String purpose, int periodTypeId,
                            int loanPeriod, String grantDate, String createdAt, int productId, int quantity,
                            String voiceSignature1, String voiceSignature2, int loanState, int paytimeStatus,
                            String paytimeId, String generatedId, String deviceId, int paymentStatus, int status)
    {
        try
        {
            Log.d("FIBR", "Before Insert Local Farmer Id : " + localFarmerId);
            Log.d("FIBR", "Before Insert Server Farmer Id : " + farmerId);
            Log.d("FIBR", "Before Insert Purchasing CLerk Id : " + purchasingClerkId);
            Log.d("FIBR", "Before Insert Loan Type Id : " + loanTypeId);
            Log.d("FIBR", "Before Insert Principal : " + principal);
            Log.d("FIBR", "Before Insert Cummulative Interest : " + cummulativeInterest);
            Log.d("FIBR", "Before Insert Amount Requested : " + amountRequested);
            Log.d("FIBR", "Before Insert Purpose : " + purpose);
            Log.d("FIBR", "Before Insert Period Type Id : " + periodTypeId);
            Log.d("FIBR", "Before Insert Loan Period : " + loanPeriod);
            Log.d("FIBR", "Before Insert Grant Date : " + grantDate);
            Log.d("FIBR", "Before Insert Created At : " + createdAt);
            Log.d("FIBR", "Before Insert Product Id : " + productId);
            Log.d("FIBR", "Before Insert Quantity : " + quantity);
            Log.d("FIBR", "Before Insert Voice Signature 1 : " + voiceSignature1);
            Log.d("FIBR", "Before Insert Voice SIgnature 2 : " + voiceSignature2);
            Log.d("FIBR", "Before Insert Loan State Id : " + loanState);
            Log.d("FIBR", "Before Insert Paytime Status Id : " + paytimeStatus);
            Log.d("FIBR", "Before Insert Paytime Id : " + paytimeId);
            Log.d("FIBR", "Before Insert Generated Id : " + generatedId);
            Log.d("FIBR", "Before Insert Device Id : " + deviceId);
            Log.d("FIBR", "Before Insert Payment Status : " + paymentStatus);
            Log.d("FIBR", "Before Insert Status : " + status);

            Log.d("FIBR", "-----------------------------------------------------");

            ContentValues cv = new ContentValues();

            cv.put("local_farmer_id", localFarmerId);
            cv.put("server_farmer_id", farmerId);
            cv.put("purchasing_clerk_id", purchasingClerkId);
            cv.put("loan_type_id", loanTypeId);
            cv.put("principal", principal);
            cv.put("cummulative_interest", cummulativeInterest);
            cv.put("amount_requested", amountRequested);
            cv.put("purpose", purpose);
            cv.put("period_type_id", periodTypeId);
            cv.put("loan_period", loanPeriod);
            cv.put("grant_date", grantDate);
            cv.put("created_at", createdAt);
            cv.put("product_id", productId);
            cv.put("quantity", quantity);
            cv.put("voice_signature_1", voiceSignature1);
            cv.put("voice_signature_2", voiceSignature2);
            cv.put("loan_state_id", loanState);
            cv.put("paytime_status_id", paytimeStatus);
            cv.put("paytime_id", paytimeId);
            cv.put("generated_id", generatedId);
            cv.put("device_id", deviceId);
            cv.put("payment_status", paymentStatus);
            cv.put("status", status);

            // The returned value is the new row id. Any failure, including a constraint error from
            // insertOrThrow, ends in the catch, which returns -1.
            long id = ourDatabase.insertOrThrow("loans", null, cv);

            Log.d("FIBR", "Insert Loan with Farmer Id : " + id + " saved");
            Log.d("FIBR", "After Insert Local Farmer Id : " + localFarmerId);
            Log.d("FIBR", "After Insert Server Farmer Id : " + farmerId);
            Log.d("FIBR", "After Insert Purchasing CLerk Id : " + purchasingClerkId);
            Log.d("FIBR", "After Insert Loan Type Id : " + loanTypeId);
            Log.d("FIBR", "After Insert Principal : " + principal);
            Log.d("FIBR", "After Insert Cummulative Interest : " + cummulativeInterest);
            Log.d("FIBR", "After Insert Amount Requested : " + amountRequested);
            Log.d("FIBR", "After Insert Purpose : " + purpose);
            Log.d("FIBR", "After Insert Period Type Id : " + periodTypeId);
            Log.d("FIBR", "After Insert Loan Period : " + loanPeriod);
            Log.d("FIBR", "After Insert Grant Date : " + grantDate);
            Log.d("FIBR", "After Insert Created At : " + createdAt);
            Log.d("FIBR", "After Insert Product Id : " + productId);
            Log.d("FIBR", "After Insert Quantity : " + quantity);
            Log.d("FIBR", "After Insert Voice Signature 1 : " + voiceSignature1);
            Log.d("FIBR", "After Insert Voice SIgnature 2 : " + voiceSignature2);
            Log.d("FIBR", "After Insert Loan State Id : " + loanState);
            Log.d("FIBR", "After Insert Paytime Status Id : " + paytimeStatus);
            Log.d("FIBR", "After Insert Paytime Id : " + paytimeId);
            Log.d("FIBR", "After Insert Generated Id : " + generatedId);
            Log.d("FIBR", "After Insert Device Id : " + deviceId);
            Log.d("FIBR", "After Insert Payment Status : " + paymentStatus);
            Log.d("FIBR", "After Insert Status : " + status);

            Log.d("FIBR", "-----------------------------------------------------");

            return id;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            StaticUtils.saveErrorLogs(e);

            return -1L;
        }
    }
 }
