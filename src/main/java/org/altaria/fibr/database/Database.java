package org.altaria.fibr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import org.altaria.fibr.model.PurchasingClerk;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the table and column names of the local SQLite store and the methods that create, fill,
 * read and wipe it. Several public column constants are also the keys read from server JSON.
 */
@SuppressWarnings("unused")
public class Database {

    public static final String ID = "id";
    public static final String GENDER_ID = "gender_id";
    private static final String DATABASE_NAME = "fibr_db";
    /**
     * Passed to DbHandler for the main database file and for every imported one.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String PURCHASING_CLERKS_TABLE = "purchasing_clerk";
    private static final String FARMERS_TABLE = "farmers";
    private static final String LOANS_TABLE = "loans";
    private static final String REPAYMENTS_TABLE = "repayments";
    private static final String CONSTANTS_TABLE = "constants";
    private static final String INPUTS_TABLE = "inputs";
    private static final String INPUT_CATEGORIES_TABLE = "input_categories";
    private static final String LOAN_TYPES_TABLE = "loan_types";
    private static final String PERIOD_TYPES_TABLE = "period_types";
    private static final String STATUS_TABLE = "status";
    private static final String REGIONS_TABLE = "regions";
    private static final String LOCATIONS_TABLE = "locations";
    private static final String CROPS_TABLE = "crops";
    private static final String WORKSHOP_ATTENDANCE_TABLE = "workshop_attendance";
    private static final String PC_LEVELS_TABLE = "pc_levels";
    private static final String LOAN_STATUS_TABLE = "loan_status";
    private static final String LANGUAGES_TABLE = "languages";
    public static final String PURCHASING_CLERK_ID = "purchasing_clerk_id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String DISTRICT_MANAGER_ID = "district_manager_id";
    public static final String SURVEY_ID = "survey_id";
    public static final String AGE = "age";
    public static final String YEAR_OF_BIRTH = "year_of_birth";
    public static final String PRIMARY_CROP = "primary_crop";
    public static final String IMAGE = "image";
    public static final String LOCATION = "location";
    public static final String ID_NUMBER = "id_number";
    public static final String ID_IMAGE = "id_image";
    private static final String LANGUAGE = "language";
    public static final String GENERATED_ID = "generated_id";
    public static final String GENERATED_ID_STATUS = "generated_id_status";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String PRODUCT_ID = "product_id";
    public static final String QUANTITY = "quantity";
    public static final String STATUS = "status";
    public static final String AMOUNT = "amount";
    public static final String DESCRIPTION = "description";
    public static final String INPUT_NAME = "input_name";
    public static final String INPUT_PRICE = "input_price";
    public static final String CURRENT_STOCK = "current_stock";
    public static final String TOTAL_STOCK = "total_stock";
    public static final String INPUT_CATEGORY_ID = "input_category_id";
    public static final String FARMER_ID = "farmer_id";
    public static final String LOCAL_FARMER_ID = "local_farmer_id";
    public static final String SERVER_FARMER_ID = "server_farmer_id";
    public static final String PERIOD_TYPE_ID = "period_type_id";
    public static final String LOAN_PERIOD = "loan_period";
    public static final String PURPOSE = "purpose";
    public static final String CONSTANT_ID = "constant_id";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String INTEREST = "interest";
    public static final String TIME_IN_MILLISECONDS = "time_in_milliseconds";
    public static final String LOAN_TYPE_ID = "loan_type_id";
    public static final String INTEREST_RATE = "interest_rate";
    public static final String AMOUNT_REQUESTED = "amount_requested";
    public static final String GRANT_DATE = "grant_date";
    public static final String CUMMULATIVE_INTEREST = "cummulative_interest";
    public static final String TOTAL_AMOUNT = "total_amount";
    public static final String REPAYMENT_ID = "repayment_id";
    public static final String DEFAULT_RATE = "default_rate";
    public static final String NUMBER_OF_DAYS = "number_of_days";
    private static final String TIME_STAMP = "time_stamp";
    public static final String REGION_ID = "region_id";
    public static final String LOCATION_ID = "location_id";
    public static final String CROP_ID = "crop_id";
    private static final String WORKSHOP_NAME = "workshop_name";
    private static final String WORKSHOP_ID = "workshop_id";
    public static final String WORKSHOP_FARMER_NAME = "workshop_farmer_name";
    public static final String WORKSHOP_FARMER_LOCAL_ID = "workshop_farmer_local_id";
    public static final String WORKSHOP_FARMER_SERVER_ID = "workshop_farmer_server_id";
    private static final String ATT_SOURCE = "attendance_source";
    public static final String WORKSHOP_ATTENDANCE_ID = "workshop_attendance_id";
    private static final String WORKSHOP_FARMER_STATUS = "workshop_farmer_status";
    public static final String PC_LEVEL_ID = "pc_level_id";
    public static final String LOAN_ID = "loan_id";
    public static final String LOCAL_LOAN_ID = "local_loan_id";
    public static final String SERVER_LOAN_ID = "server_loan_id";
    public static final String PAYMENT_STATUS = "payment_status";
    public static final String LOAN_STATUS_ID = "loan_status_id";
    public static final String NETWORK = "network";
    public static final String VOICE_SIGNATURE_1 = "voice_signature_1";
    public static final String VOICE_SIGNATURE_2 = "voice_signature_2";
    public static final String LOAN_STATE_ID = "loan_state_id";
    public static final String PAYTIME_STATUS_ID = "paytime_status_id";
    public static final String PAYTIME_ID = "paytime_id";
    public static final String STATUS_ID = "primary_crop";
    public static final String DEVICE_ID = "device_id";
    private static final String LANGUAGE_ID = "language_id";
    private static final String LANGUAGE_NAME = "language_name";
    private static final String MESSAGING = "messaging";
    private static final String MIS = "mis";
    private static final String WEATHER = "weather";
    public static final String PAYMENT_PERIOD = "payment_period";
    private static final String LANGUAGE_ABBV = "language_abbv";
    public static final String CONNECTED_SURVEYS = "connected_surveys";
    public static final String PAYMENT_DATE = "payment_date";
    public static final String IS_DELETED = "is_deleted";
    public static final String PRINCIPAL = "principal";
    public static final String ON_CREDIT = "on_credit";
    public static final String HAS_INTEREST = "has_interest";
    public static final String HAS_INPUT_IMAGE = "has_input_image";
    public static final String IS_KIND = "is_kind";
    public static final String INPUT_ID = "input_id";
    public static final String INPUT_LOAN_ID = "input_loan_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RESPONSE_ID = "response_id";
    private SQLiteDatabase ourDatabase;
    private final Context mContext;
    private DbHandler ourHandler;

    public Database(Context c) {
        mContext = c;
    }

    /**
     * opens the default db
     *
     * @return <code>this</code> containing db handler instance
     * @throws SQLException
     **/
    public Database open() throws SQLException {
        // Every other method uses ourDatabase, so open() or an openImportedDB variant must run
        // first. Before that the field is null and calls throw NullPointerException.
        ourHandler = new DbHandler(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        ourDatabase = ourHandler.getWritableDatabase();
        return this;
    }

    /**
     * opens a local fibr backup db file
     *
     * @param dbName backupdb
     * @return <code>this</code> containing db handler instance
     * @throws SQLException
     **/
    public Database openImportedDB(String dbName) throws SQLException {
        // A backup file goes through the same DbHandler and DATABASE_VERSION as the main file, so
        // raising the version affects both.
        ourHandler = new DbHandler(mContext, dbName, null, DATABASE_VERSION);
        ourDatabase = ourHandler.getWritableDatabase();
        return this;
    }

    public Database openImportedDB() throws SQLException {
        // Opens the file named "fibr_db.bak".
        ourHandler = new DbHandler(mContext, DATABASE_NAME + ".bak", null, DATABASE_VERSION);
        ourDatabase = ourHandler.getWritableDatabase();
        return this;
    }

    /**
     * closes db handler instance
     *
     * @throws SQLException
     **/
    public void close() throws SQLException {
        ourDatabase.close();
    }

    /**
     * creates tables for local db
     **/
    public void createDatabases(SQLiteDatabase db) throws SQLException {
        // The local id is the row key. The server's clerk id lives in purchasing_clerk_id, and
        // lookups and farmer links use that column.
        String cp = "CREATE TABLE " + PURCHASING_CLERKS_TABLE + " ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PURCHASING_CLERK_ID + " INTEGER NOT NULL, "
                + DISTRICT_MANAGER_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + PHONE + " TEXT NOT NULL);";
        db.execSQL(cp);

        // When an insert leaves them out, server_farmer_id and generated_id_status default to 0,
        // and created_at and updated_at to the current UTC time. SQLite fills updated_at only on
        // insert; later updates must set it themselves.
        String farmers = "CREATE TABLE " + FARMERS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERVER_FARMER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + PURCHASING_CLERK_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + PHONE + " TEXT NOT NULL, "
                + AGE + " INTEGER NOT NULL, "
                + YEAR_OF_BIRTH + " TEXT NOT NULL, "
                + PRIMARY_CROP + " TEXT NOT NULL, "
                + GENDER_ID + " INTEGER NOT NULL, "
                + IMAGE + " TEXT NOT NULL, "
                + LOCATION + " TEXT NULL, "
                + ID_NUMBER + " TEXT NOT NULL, "
                + LANGUAGE + " TEXT, "
                + ID_IMAGE + " TEXT NOT NULL, "
                + GENERATED_ID + " TEXT NOT NULL, "
                + CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + UPDATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + STATUS + " INTEGER NOT NULL, "
                + GENERATED_ID_STATUS + " INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(farmers);

        // principal, cummulative_interest, amount_requested and the other money values are stored
        // as TEXT. SQL comparisons, ORDER BY or SUM on them work on strings unless cast.
        // paytime_status_id defaults to 1, while the other status-like columns default to 0.
        String loans = "CREATE TABLE " + LOANS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERVER_LOAN_ID + " INTEGER NOT NULL DEFAULT 0, "
                + LOCAL_FARMER_ID + " INTEGER NOT NULL, "
                + SERVER_FARMER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + PURCHASING_CLERK_ID + " INTEGER NOT NULL, "
                + LOAN_TYPE_ID + " INTEGER NOT NULL, "
                + PRINCIPAL + " TEXT NOT NULL, "
                + CUMMULATIVE_INTEREST + " TEXT NOT NULL, "
                + AMOUNT_REQUESTED + " TEXT NOT NULL, "
                + PURPOSE + " TEXT NOT NULL, "
                + PERIOD_TYPE_ID + " INTEGER NOT NULL, "
                + LOAN_PERIOD + " INTEGER NOT NULL, "
                + GRANT_DATE + " TEXT NOT NULL, "
                + PRODUCT_ID + " INTEGER NOT NULL DEFAULT 0, "
                + QUANTITY + " INTEGER NOT NULL DEFAULT 0, "
                + CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + VOICE_SIGNATURE_1 + " TEXT NOT NULL, "
                + VOICE_SIGNATURE_2 + " TEXT NOT NULL, "
                + PAYMENT_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                + LOAN_STATE_ID + " INTEGER NOT NULL DEFAULT 0, "
                + PAYTIME_STATUS_ID + " INTEGER NOT NULL DEFAULT 1, "
                + PAYTIME_ID + " TEXT NOT NULL DEFAULT '', "
                + GENERATED_ID + " TEXT NOT NULL, "
                + DEVICE_ID + " TEXT NOT NULL, "
                + STATUS + " INTEGER NOT NULL, "
                + GENERATED_ID_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                + IS_DELETED + " INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(loans);

        // time_in_milliseconds is declared LONG. SQLite gives that NUMERIC affinity, which still
        // stores millisecond values as 64-bit integers. Unlike in farmers and loans, created_at
        // here has no default and must be supplied on every insert.
        String repayments = "CREATE TABLE " + REPAYMENTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + REPAYMENT_ID + " INTEGER NOT NULL DEFAULT 0, "
                + LOCAL_FARMER_ID + " INTEGER NOT NULL, "
                + SERVER_FARMER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + LOCAL_LOAN_ID + " INTEGER NOT NULL, "
                + SERVER_LOAN_ID + " INTEGER NOT NULL, "
                + IS_KIND + " INTEGER NOT NULL, "
                + AMOUNT + " TEXT NOT NULL, "
                + CREATED_AT + " TEXT NOT NULL, "
                + TIME_IN_MILLISECONDS + " LONG NOT NULL, "
                + PAYTIME_STATUS_ID + " INTEGER NOT NULL DEFAULT 1, "
                + PAYTIME_ID + " TEXT NOT NULL DEFAULT '', "
                + STATUS + " INTEGER NOT NULL"
                + ");";
        db.execSQL(repayments);


        // Each lookup table keeps the server's key in its own *_id column beside the local
        // autoincrement id, so queries from server data must filter on that column, not on id.
        String constants = "CREATE TABLE " + CONSTANTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONSTANT_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + VALUE + " TEXT NOT NULL"
                + ");";
        db.execSQL(constants);

        String inputCategories = "CREATE TABLE " + INPUT_CATEGORIES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(inputCategories);

        String inputs = "CREATE TABLE " + INPUTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + INPUT_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + INPUT_PRICE + " TEXT NOT NULL, "
                + IMAGE + " TEXT NOT NULL, "
                + INPUT_CATEGORY_ID + " INTEGER NOT NULL, "
                + CURRENT_STOCK + " INTEGER NOT NULL, "
                + TOTAL_STOCK + " INTEGER NOT NULL"
                + ");";
        db.execSQL(inputs);

        String loanTypes = "CREATE TABLE " + LOAN_TYPES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOAN_TYPE_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + INTEREST_RATE + " TEXT NOT NULL"
                + ");";
        db.execSQL(loanTypes);

        String periodTypes = "CREATE TABLE " + PERIOD_TYPES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PERIOD_TYPE_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + NUMBER_OF_DAYS + " INTEGER NOT NULL, "
                + DEFAULT_RATE + " INTEGER NOT NULL"
                + ");";
        db.execSQL(periodTypes);

        String loanStatuses = "CREATE TABLE " + LOAN_STATUS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOAN_STATUS_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT NOT NULL"
                + ");";
        db.execSQL(loanStatuses);

        // status here is TEXT, unlike the INTEGER status columns in farmers, loans and repayments.
        String locations = "CREATE TABLE " + LOCATIONS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOCATION_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + REGION_ID + " INTEGER NOT NULL, "
                + LATITUDE + " TEXT NOT NULL, "
                + LONGITUDE + " TEXT NOT NULL, "
                + STATUS + " TEXT NOT NULL"
                + ");";
        db.execSQL(locations);

        String regions = "CREATE TABLE " + REGIONS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + REGION_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(regions);

        String crops = "CREATE TABLE " + CROPS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CROP_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(crops);

        String status = "CREATE TABLE " + STATUS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + STATUS_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(status);

        String pc_levels = "CREATE TABLE " + PC_LEVELS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PC_LEVEL_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT NOT NULL"
                + ");";
        db.execSQL(pc_levels);

        // This table's primary key is workshop_attendance_id, not id. Workshop farmer ids are
        // stored as TEXT, so comparing them with the INTEGER farmer ids elsewhere relies on SQLite
        // type conversion.
        String workshopAttendance = "CREATE TABLE " + WORKSHOP_ATTENDANCE_TABLE + " ( "
                + IMAGE + " TEXT NULL, "
                + WORKSHOP_ATTENDANCE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WORKSHOP_FARMER_NAME + " TEXT NOT NULL, "
                + WORKSHOP_FARMER_LOCAL_ID + " TEXT NOT NULL, "
                + WORKSHOP_FARMER_SERVER_ID + " TEXT NOT NULL, "
                + WORKSHOP_ID + " TEXT NOT NULL, "
                + WORKSHOP_NAME + " TEAXT NOT NULL, "
                + ATT_SOURCE + " TEXT NOT NULL, "
                + TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                + PURCHASING_CLERK_ID + " INTEGER NOT NULL DEFAULT 0, "
                + LOCATION + " TEXT NOT NULL, "
                + WORKSHOP_FARMER_STATUS + " INTEGER NOT NULL"
                + ");";
        db.execSQL(workshopAttendance);
        // This is the only table created with IF NOT EXISTS. drop(), logout() and clear() all
        // leave it untouched.
        String languages = "CREATE TABLE IF NOT EXISTS " + LANGUAGES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LANGUAGE_ID + " INTEGER NOT NULL, "
                + LANGUAGE_NAME + " TEXT NOT NULL, "
                + LANGUAGE_ABBV + " TEXT NOT NULL, "
                + MESSAGING + " INTEGER NOT NULL DEFAULT 0, "
                + MIS + " INTEGER NOT NULL DEFAULT 0, "
                + WEATHER + " INTEGER NOT NULL DEFAULT 0"
                + ");";
        db.execSQL(languages);
    }

    /**
     * deletes all contents of tables (includes personal data)
     * called when user logs out
     **/
    public void logout() throws SQLException {
        // Deleting rows keeps the AUTOINCREMENT counters. A table that held ids 1 to 50 hands out
        // 51 next, even though it is empty. The languages table is not emptied here.
        ourDatabase.delete(PURCHASING_CLERKS_TABLE, null, null);
        ourDatabase.delete(FARMERS_TABLE, null, null);
        ourDatabase.delete(LOANS_TABLE, null, null);
        ourDatabase.delete(REPAYMENTS_TABLE, null, null);

        ourDatabase.delete(CONSTANTS_TABLE, null, null);
        ourDatabase.delete(INPUT_CATEGORIES_TABLE, null, null);
        ourDatabase.delete(INPUTS_TABLE, null, null);
        ourDatabase.delete(LOAN_TYPES_TABLE, null, null);
        ourDatabase.delete(PERIOD_TYPES_TABLE, null, null);
        ourDatabase.delete(LOAN_STATUS_TABLE, null, null);
        ourDatabase.delete(LOCATIONS_TABLE, null, null);
        ourDatabase.delete(REGIONS_TABLE, null, null);
        ourDatabase.delete(CROPS_TABLE, null, null);
        ourDatabase.delete(PC_LEVELS_TABLE, null, null);
        ourDatabase.delete(STATUS_TABLE, null, null);
        ourDatabase.delete(WORKSHOP_ATTENDANCE_TABLE, null, null);
    }

    /**
     * deletes all contents of tables (includes personal data)
     **/
    public void clear() throws SQLException {
        // Same tables and same order as logout(); the languages table keeps its rows.
        ourDatabase.delete(PURCHASING_CLERKS_TABLE, null, null);
        ourDatabase.delete(FARMERS_TABLE, null, null);
        ourDatabase.delete(LOANS_TABLE, null, null);
        ourDatabase.delete(REPAYMENTS_TABLE, null, null);

        ourDatabase.delete(CONSTANTS_TABLE, null, null);
        ourDatabase.delete(INPUT_CATEGORIES_TABLE, null, null);
        ourDatabase.delete(INPUTS_TABLE, null, null);
        ourDatabase.delete(LOAN_TYPES_TABLE, null, null);
        ourDatabase.delete(PERIOD_TYPES_TABLE, null, null);
        ourDatabase.delete(LOAN_STATUS_TABLE, null, null);
        ourDatabase.delete(LOCATIONS_TABLE, null, null);
        ourDatabase.delete(REGIONS_TABLE, null, null);
        ourDatabase.delete(CROPS_TABLE, null, null);
        ourDatabase.delete(PC_LEVELS_TABLE, null, null);
        ourDatabase.delete(STATUS_TABLE, null, null);
        ourDatabase.delete(WORKSHOP_ATTENDANCE_TABLE, null, null);
    }

    /**
     * drop and recreates db tables
     **/
    public void drop() throws SQLException {
        // Dropping a table also removes its AUTOINCREMENT counter, so after drop() local ids start
        // again at 1. After logout() or clear() they do not.
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + PURCHASING_CLERKS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + FARMERS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + LOANS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + REPAYMENTS_TABLE);

        ourDatabase.execSQL("DROP TABLE IF EXISTS " + CONSTANTS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + INPUT_CATEGORIES_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + INPUTS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + LOAN_TYPES_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + PERIOD_TYPES_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + LOAN_STATUS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + REGIONS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + CROPS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + PC_LEVELS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + STATUS_TABLE);
        ourDatabase.execSQL("DROP TABLE IF EXISTS " + WORKSHOP_ATTENDANCE_TABLE);
        // Every CREATE TABLE except the languages one lacks IF NOT EXISTS, so each of those tables
        // has to be dropped above before this call, or it throws. The languages table is never
        // dropped here; its CREATE uses IF NOT EXISTS, so it survives unchanged.
        createDatabases(ourDatabase);
    }

    public boolean savePurchasingClerksData(JSONArray pcList) {
        try {
            ourDatabase.query(PURCHASING_CLERKS_TABLE, null, null, null, null, null, null);
            // saveFarmerData opens a second transaction inside this one. The insert methods catch
            // their own exceptions and return false, so a single failed row does not stop the loop
            // or the commit. Only an exception thrown in this loop itself makes the method return
            // false.
            ourDatabase.beginTransaction();
            for (int i = 0; i < pcList.length(); i++) {
                // initialize and save purchasing clerk data
                insertPurchasingClerksData(pcList.getJSONObject(i));

                // insert farmers for each of the purchasing clerks
                saveFarmerData(pcList.getJSONObject(i).getJSONArray("farmers"));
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

    public boolean insertPurchasingClerksData(JSONObject clerk) {
        try {
            ContentValues cp = new ContentValues();
            // The JSON "id" goes into purchasing_clerk_id, and SQLite assigns the local id column.
            // There is no unique constraint on purchasing_clerk_id, so saving the same clerk twice
            // adds a second row.
            cp.put(PURCHASING_CLERK_ID, clerk.getInt("id"));
            // DISTRICT_MANAGER_ID, NAME and PHONE serve as both JSON keys and column names.
            // Changing one of these constants also changes which JSON field is read. getInt and
            // getString throw when a key is absent, and that ends in false.
            cp.put(DISTRICT_MANAGER_ID, clerk.getInt(DISTRICT_MANAGER_ID));
            cp.put(NAME, clerk.getString(NAME));
            cp.put(PHONE, clerk.getString(PHONE));

            // insertOrThrow raises on a NOT NULL or other constraint failure. The catch turns that
            // into false instead of passing it on.
            ourDatabase.insertOrThrow(PURCHASING_CLERKS_TABLE, null, cp);
            Log.d("FIBR", "Purchasing Clerk Id : " + clerk.getInt("id") + " saved");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return false;
        }
    }

    public ArrayList<PurchasingClerk> getPurchasingClerks() {
        ArrayList<PurchasingClerk> purchasingClerks = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(PURCHASING_CLERKS_TABLE, null, null, null, null, null, null);
            Log.d("Purchasing Clerks Count", "" + cursor.getCount());
            while (cursor.moveToNext()) {
                PurchasingClerk purchasingClerk = new PurchasingClerk();
                purchasingClerk.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                purchasingClerk.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex(PURCHASING_CLERK_ID)));
                purchasingClerk.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                purchasingClerk.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
                // Farmers are looked up by the server-side purchasing clerk id, not by the local
                // row id.
                purchasingClerk.setFarmerArrayList(getFarmers(purchasingClerk.getPurchasingClerkId()));

                // add each clerk to the list
                purchasingClerks.add(purchasingClerk);
            }
            cursor.close();
            Log.d("FIBR", "Purchasing Clerks Count: " + purchasingClerks.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        // On an error partway through, the clerks read so far are returned. The list may be empty
        // but is never null.
        return purchasingClerks;
    }

    public PurchasingClerk getPurchasingClerk(int purchasingClerkId) {
        try {
            String where = PURCHASING_CLERK_ID + " = " + purchasingClerkId;

            Cursor cursor = ourDatabase.query(PURCHASING_CLERKS_TABLE, null, where, null, null, null, null);
            // With duplicate purchasing_clerk_id rows, only the first row the query returns is
            // used. null means either no match or an error.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                PurchasingClerk purchasingClerk = new PurchasingClerk();
                purchasingClerk.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                purchasingClerk.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex(PURCHASING_CLERK_ID)));
                purchasingClerk.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                purchasingClerk.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
                purchasingClerk.setFarmerArrayList(getFarmers(purchasingClerk.getPurchasingClerkId()));

                cursor.close();
                return purchasingClerk;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return null;
        }
    }

    public boolean saveFarmerData(JSONArray farmerData) {
        try {
            ourDatabase.query(FARMERS_TABLE, null, null, null, null, null, null);

            ourDatabase.beginTransaction();
            for (int i = 0; i < farmerData.length(); i++) {
                if (farmerData.getJSONObject(i) != null) {
                    // save farmer
                    insertFarmer(farmerData.getJSONObject(i));

                    //save farmer loans
                    saveLoans(farmerData.getJSONObject(i).getJSONArray("loans"));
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
}
