package org.altaria.fibr.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONObject;

/**
 * Reads and writes the "farmers" table through ourDatabase, which must be open before any method
 * is called. Every method catches all exceptions, records them with StaticUtils.saveErrorLogs, and
 * reports failure through its return value (false, -1, an empty or partial list, or null) instead
 * of throwing.
 */
public class Database {
    private SQLiteDatabase ourDatabase;

    /*************************************** FARMERS ********************************/
    /**
     * This method will insert farmer into SQLite when called
     *
     * @param object farmer JSON object as received from the server
     * @return true is farmer is insert successfully and false if insert fails
     */
    public boolean insertFarmer(JSONObject object) {
        try {
            ContentValues values = new ContentValues();

            values.put("server_farmer_id", object.getInt("id"));
            values.put("purchasing_clerk_id", object.getInt("purchasing_clerk_id"));
            values.put("name", object.getString("name"));
            // A JSON-null phone is stored as "" so the column is never NULL for server rows.
            values.put("phone", object.isNull("phone") ? "" : object.getString("phone"));
            // age is stored from its string form, and the getters read it back with getInt.
            values.put("age", object.getString("age"));
            values.put("language", object.getString("language"));
            values.put("year_of_birth", object.getString("year_of_birth"));
            values.put("primary_crop", object.getString("primary_crop"));


            if (object.get("location") != null) {
                // A JSON null location has the string form "null", so the location column is left
                // unset for it. A missing "location" key makes get throw, and then the whole
                // insert returns false.
                if (!(object.get("location").toString().equals("null"))) {
                    JSONObject loc = object.getJSONObject("location");
                    values.put("location", loc.getString("name"));
                }
            }

            values.put("gender_id", object.getInt("gender_id"));

            // An absent or JSON-null has_profile_image counts as no image. The image column then
            // holds "" rather than a file name.
            int profile_image = object.isNull("has_profile_image") ? 0 : (object.getBoolean("has_profile_image")) ? 1 : 0;
            int id_Image = object.isNull("has_id_image") ? 0 : (object.getBoolean("has_id_image")) ? 1 : 0;


            // The file name is built from the server id. For example, id 42 with has_profile_image
            // true gives "profile_image_42.jpg", and has_id_image true gives "id_image_42.jpg".
            values.put("image", profile_image == 0 ? "" : "profile_image_" + object.getInt("id") + ".jpg");
            values.put("id_image", id_Image == 0 ? "" : "id_image_" + object.getInt("id") + ".jpg");
            values.put("id_number", object.isNull("id_number") ? "" : object.getString("id_number"));

            // Only the first connected survey's response_id is kept. An empty array gives "", but
            // a missing "connected_surveys" key throws and fails the insert.
            String generatedId = object.getJSONArray("connected_surveys").length() == 0 ? "" :
                    object.getJSONArray("connected_surveys").getJSONObject(0).getString("response_id");

            values.put("generated_id", generatedId);
            // Rows copied from the server get status 1. getNonRegisteredFarmers reads only status
            // 0 and getUpdatedFarmers only status 2, so these rows are returned by neither until
            // their status changes.
            values.put("status", 1);
            // generated_id_status is 1 exactly when a response_id was found, and 0 when
            // generated_id is "".
            values.put("generated_id_status", generatedId.isEmpty() ? 0 : 1);
            values.put("created_at", object.getString("created_at"));
            values.put("updated_at", object.getString("updated_at"));
            // insertOrThrow is used so a rejected row surfaces as an exception and becomes a false
            // return, rather than a silent -1.
            ourDatabase.insertOrThrow("farmers", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return false;
        }
        return true;
    }

    /**
     * This method will insert farmer into SQLite when called
     *
     * @param clerkId        clerk id of the User
     * @param farmerName     name of farmer
     * @param language       name of the language used
     * @param farmerPhone    phone number of farmer
     * @param farmerAge      age of farmer
     * @param dob            year of birth of farmer
     * @param crop_2_plant   name of crop to plant
     * @param farmerGender   gender id of farmer
     * @param imageFarmer    image file
     * @param loc            location
     * @param idNum          farmer ID number
     * @param voterIdImage   voterId image
     * @param farmerIdNumber farmer generated ID number
     * @param date           creation date
     * @param s              status
     * @return id if farmer is insert successfully and -1 if insert fails
     */
    public long insertFarmer(int clerkId, String farmerName, String language, String farmerPhone,
                             int farmerAge, String dob, String crop_2_plant, int farmerGender,
                             String imageFarmer, String loc, String idNum, String voterIdImage,
                             String farmerIdNumber, String date, int s) {
        // server_farmer_id, generated_id_status and updated_at are not set here, so the table's
        // column defaults apply. getNonRegisteredFarmers finds this row only if server_farmer_id
        // ends up 0 and s is 0.
        try {
            ContentValues values = new ContentValues();
            values.put("purchasing_clerk_id", clerkId);
            values.put("name", farmerName);
            values.put("phone", farmerPhone);
            values.put("location", loc);
            values.put("language", language);
            values.put("age", farmerAge);
            values.put("year_of_birth", dob);
            values.put("primary_crop", crop_2_plant);
            values.put("gender_id", farmerGender);
            values.put("image", imageFarmer);
            values.put("id_number", idNum);
            values.put("id_image", voterIdImage);
            values.put("generated_id", farmerIdNumber);
            values.put("created_at", date);
            values.put("status", s);
            // Returns the new local row id. Any failure, including a constraint violation raised
            // by insertOrThrow, returns -1 instead.
            return ourDatabase.insertOrThrow("farmers", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return -1;
        }
    }

    /**
     * This Method will query the Farmer Table in SQLite
     *
     * @return a list of farmers
     */

    public ArrayList<Farmer> getFarmers() {
        ArrayList<Farmer> farmerList = new ArrayList<>();
        try {
            // Rows come back highest local id first.
            Cursor cursor = ourDatabase.query("farmers", null, null, null, null, null,
                    "id DESC");
            while (cursor.moveToNext()) {
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                // status is read as text and parsed. A NULL or non-numeric value throws, which
                // stops the loop, and the rows already added are still returned.
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                farmerList.add(f);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return farmerList;

    }

    /**
     * Returns the farmers of one clerk, in no specified order.
     */
    public ArrayList<Farmer> getFarmers(int clerkId) {
        ArrayList<Farmer> farmerList = new ArrayList<Farmer>();
        try {
            // clerkId is an int, so concatenating it into the selection cannot change the shape of
            // the clause.
            String selection = "purchasing_clerk_id = " + clerkId;
            Cursor cursor = ourDatabase.query("farmers", null, selection, null, null, null, null);
            Log.d("Farmer Count", Integer.toString(cursor.getCount()));
            while (cursor.moveToNext()) {
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                farmerList.add(f);
            }
            cursor.close();
            Log.d("FIBR", "Farmer Count: " + farmerList.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return farmerList;

    }

    /**
     * This method will return a list of farmers who have not been registered
     * on the server but saved to sqlite
     *
     * @return farmerList
     */
    public ArrayList<Farmer> getNonRegisteredFarmers() {
        ArrayList<Farmer> farmerList = new ArrayList<Farmer>();
        try {
            // Selects rows created on the device that are still waiting to be registered on the
            // server.
            String selection = "server_farmer_id = 0 AND status = 0";
            Cursor cursor = ourDatabase.query("farmers", null, selection, null, null, null, null);
            Log.d("Farmer Count", Integer.toString(cursor.getCount()));
            while (cursor.moveToNext()) {
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                farmerList.add(f);
            }
            cursor.close();
            Log.d("FIBR", "Farmer Count: " + farmerList.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return farmerList;
    }

    /**
     * Returns the first farmer whose name matches, or null when none match or the query fails.
     */
    public Farmer getFarmerImage(String name) {
        Log.d("Name Param", "" + name);
        try {
            // If several farmers share the name, the first row the query returns is used.
            String selection = "name = ?";
            String[] selectionArgs = {String.valueOf(name)};
            Cursor cursor = ourDatabase.query("farmers", null, selection, selectionArgs, null, null, null);
            Log.d("Farmer Count", Integer.toString(cursor.getCount()));
            // moveToFirst is only reached when at least one row exists, so the reads below always
            // have a current row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));

                cursor.close();
                return f;
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return null;
    }

    /**
     * This method will return a list of farmers already registered
     * on the server whose local data has been updated
     *
     * @return farmerList
     */
    public ArrayList<Farmer> getUpdatedFarmers() {
        ArrayList<Farmer> farmerList = new ArrayList<Farmer>();
        try {
            // Selects server-registered farmers whose local copy was edited and still needs to be
            // sent back.
            String selection = "server_farmer_id != 0 AND status = 2";
            Cursor cursor = ourDatabase.query("farmers", null, selection, null, null, null, null);
            Log.d("Farmer Count", Integer.toString(cursor.getCount()));
            while (cursor.moveToNext()) {
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                farmerList.add(f);
            }
            cursor.close();
            Log.d("FIBR", "Farmer Count: " + farmerList.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return farmerList;
    }

    /**
     * This method will return a farmer already registered
     * on the local sqlite
     */
    public Farmer getFarmer(String n, String p, String l) {
        try {
            // All three values must match exactly. Farmers whose location column was left unset
            // (JSON null location) never match, because "=" is not true against NULL.
            String selection = "name = ? AND phone = ? AND location = ?";
            // String.valueOf turns a null argument into the text "null", so a null argument only
            // matches a stored "null" string.
            String[] selectionArgs = {String.valueOf(n), String.valueOf(p), String.valueOf(l)};
            Cursor cursor = ourDatabase.query("farmers", null, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                cursor.close();
                return f;
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return null;
    }

    /**
     * Returns the first farmer with the given generated_id, or null when none match or the query
     * fails.
     */
    public Farmer getFarmer(String genID) {
        try {
            String selection = "generated_id = ?";
            String[] selectionArgs = {String.valueOf(genID)};
            Cursor cursor = ourDatabase.query("farmers", null, selection, selectionArgs, null, null, null);
            // An empty genID matches rows whose generated_id is "", which includes server rows
            // that had no connected surveys. Only the first match is returned.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Farmer f = new Farmer();
                f.setId(cursor.getInt(cursor.getColumnIndex("id")));
                f.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                f.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                f.setName(cursor.getString(cursor.getColumnIndex("name")));
                f.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
                f.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                f.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                f.setYearOfBirth(cursor.getString(cursor.getColumnIndex("year_of_birth")));
                f.setCropName(cursor.getString(cursor.getColumnIndex("primary_crop")));
                f.setGenderId(cursor.getInt(cursor.getColumnIndex("gender_id")));
                f.setImage(cursor.getString(cursor.getColumnIndex("image")));
                f.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                f.setVoterId(cursor.getString(cursor.getColumnIndex("id_number")));
                f.setVoterImage(cursor.getString(cursor.getColumnIndex("id_image")));
                f.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                f.setStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                f.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                f.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                f.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                cursor.close();
                return f;
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return null;
    }

}
