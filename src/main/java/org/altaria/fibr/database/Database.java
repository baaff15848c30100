package org.altaria.fibr.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.altaria.fibr.model.Constant;
import org.altaria.fibr.model.Crop;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Input;
import org.altaria.fibr.model.InputCategory;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.model.LoanStatus;
import org.altaria.fibr.model.LoanType;
import org.altaria.fibr.model.Location;
import org.altaria.fibr.model.PCLevel;
import org.altaria.fibr.model.PeriodType;
import org.altaria.fibr.model.PurchasingClerk;
import org.altaria.fibr.model.Region;
import org.altaria.fibr.model.Repayment;
import org.altaria.fibr.model.Status;
import org.altaria.fibr.model.WorkshopAttendance;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one helper and one open SQLiteDatabase at a time. Calling open() or
 * openImportedDB again replaces both fields without closing the database opened before.
 */
@SuppressWarnings("unused")
public class Database {

    /**
     * Name of the autoincrement primary key in every table except workshop_attendance, whose key
     * column is workshop_attendance_id. Every getter copies it into the model's local id.
     */
    public static final String ID = "id";
    /**
     * Farmer gender column. getWorkshopAttendanceGenderCount treats value 1 as male and value 2 as
     * female.
     */
    public static final String GENDER_ID = "gender_id";
    /**
     * File name that open() gives DbHandler. openImportedDB() appends ".bak" to it, and
     * openImportedDB(String) takes a file name from the caller.
     */
    private static final String DATABASE_NAME = "fibr_db";
    /**
     * Passed to every DbHandler. When a file stored with a lower version is opened,
     * SQLiteOpenHelper calls onUpgrade with this number as newVersion, and onUpgrade picks its
     * branch from newVersion alone.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Table names used by createDatabases, logout, clear and drop. Most query, insert and update
     * methods further down spell the table names as string literals, so renaming a constant does
     * not rename the table those methods use.
     */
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
    /**
     * Column names shared by several tables. createDatabases and the clerk methods use these
     * constants, while most row mapping further down uses identical string literals, so the two
     * must change together.
     */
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
    /**
     * Farmer language column. It was added by the version 3 and version 4 upgrades, and
     * createDatabases includes it for new files.
     */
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
    /**
     * workshop_attendance column filled by SQLite's CURRENT_TIMESTAMP default, since
     * registerWorkshopFarmer never sets it. getWorkshopFarmersForSync reads it back.
     */
    private static final String TIME_STAMP = "time_stamp";
    public static final String REGION_ID = "region_id";
    public static final String LOCATION_ID = "location_id";
    public static final String CROP_ID = "crop_id";
    private static final String WORKSHOP_NAME = "workshop_name";
    private static final String WORKSHOP_ID = "workshop_id";
    public static final String WORKSHOP_FARMER_NAME = "workshop_farmer_name";
    public static final String WORKSHOP_FARMER_LOCAL_ID = "workshop_farmer_local_id";
    public static final String WORKSHOP_FARMER_SERVER_ID = "workshop_farmer_server_id";
    /**
     * Column holding the attendance source string that registerWorkshopFarmer receives.
     * getWorkshopFarmersForSync returns it as the log type.
     */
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
    /**
     * Its value is the text "primary_crop", so the status table's id column has that name.
     * insertStatus, getStatuses and getStatus use the same literal, which keeps the three in
     * agreement.
     */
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
    /**
     * Set by open and both openImportedDB overloads, and reassigned by getWorkshopAttendanceCount
     * and getWorkshopAttendanceGenderCount. It is null until one of the open methods runs, so
     * calls made before that fail.
     */
    private SQLiteDatabase ourDatabase;
    /**
     * Used to build each DbHandler and to read the default SharedPreferences in the workshop and
     * farmer-deletion methods.
     */
    private final Context mContext;
    /**
     * Helper of the most recently opened file. The workshop count methods call it again to fetch
     * its database.
     */
    private DbHandler ourHandler;

    /**
     * Only stores the context. No file is opened or created until open() or an openImportedDB
     * overload is called.
     */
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
        // A new helper is built on every call. Its getWritableDatabase runs onCreate for a file
        // with no schema and onUpgrade when the stored version is below DATABASE_VERSION, before
        // the database is returned.
        ourHandler = new DbHandler(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        ourDatabase = ourHandler.getWritableDatabase();
        // Returns this so a caller can chain the open with the first query on the same instance.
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
        // dbName is resolved by SQLiteOpenHelper in the same way as the default name. The same
        // create and upgrade steps therefore apply to the backup file when it is opened.
        ourHandler = new DbHandler(mContext, dbName, null, DATABASE_VERSION);
        ourDatabase = ourHandler.getWritableDatabase();
        return this;
    }

    public Database openImportedDB() throws SQLException {
        // Opens the file named fibr_db.bak with the same version and schema handling as the main
        // file.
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
        // Closes only the SQLiteDatabase. The helper stays in ourHandler, and later calls on
        // ourDatabase throw until open() runs again. Most methods catch that exception and return
        // their failure value, but logout, clear and drop let it reach the caller.
        ourDatabase.close();
    }

    /**
     * creates tables for local db
     **/
    public void createDatabases(SQLiteDatabase db) throws SQLException {
        // Runs from DbHandler.onCreate for a new file and from drop(). Every table except
        // languages uses plain CREATE TABLE, which throws when the table already exists, so the
        // other tables must be dropped before this method runs again. The clerk table keeps the
        // server clerk id in purchasing_clerk_id beside its own local id.
        String cp = "CREATE TABLE " + PURCHASING_CLERKS_TABLE + " ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PURCHASING_CLERK_ID + " INTEGER NOT NULL, "
                + DISTRICT_MANAGER_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + PHONE + " TEXT NOT NULL);";
        db.execSQL(cp);

        // server_farmer_id defaults to 0, so a farmer created on the device stays at 0 until
        // updateServerFarmerId sets it, and the unregistered-farmer queries select on that 0.
        // created_at and updated_at default to the insert time; the device-side insertFarmer never
        // sets updated_at, so SQLite fills it in.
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

        // Money fields (principal, cummulative_interest, amount_requested) are TEXT, and the loan
        // getters turn them back into doubles with Double.parseDouble. A loan row can point to its
        // farmer by local_farmer_id or by server_farmer_id. payment_date is the only nullable
        // date, and is_deleted marks soft deletes instead of removing rows.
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
                + PAYMENT_DATE + " TEXT NULL, "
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

        // time_in_milliseconds holds created_at converted by
        // StaticUtils.getDateTimeInMilliSeconds, which lets getRepaymentsPending sort numerically.
        // The type name LONG gives the column NUMERIC affinity in SQLite, so whole numbers are
        // stored as integers. Both the local and server loan and farmer ids are stored so that a
        // repayment can be linked before or after sync.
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


        // Name and value pairs from the server, with every value stored as text. getConstant finds
        // a row by its name.
        String constants = "CREATE TABLE " + CONSTANTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CONSTANT_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + VALUE + " TEXT NOT NULL"
                + ");";
        db.execSQL(constants);

        // Has no separate server id column: insertInputCategory writes the server's id straight
        // into this primary key.
        String inputCategories = "CREATE TABLE " + INPUT_CATEGORIES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(inputCategories);

        // input_id is the server product id; getInput and updateInputStock both look rows up by
        // it. Prices are text, and the getters parse them with Double.parseDouble.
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

        // interest_rate is text, and getLoanTypes and getLoanType parse it into a double.
        String loanTypes = "CREATE TABLE " + LOAN_TYPES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOAN_TYPE_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + INTEREST_RATE + " TEXT NOT NULL"
                + ");";
        db.execSQL(loanTypes);

        // Server period type id, its number of days and an integer default rate.
        String periodTypes = "CREATE TABLE " + PERIOD_TYPES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PERIOD_TYPE_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + NUMBER_OF_DAYS + " INTEGER NOT NULL, "
                + DEFAULT_RATE + " INTEGER NOT NULL"
                + ");";
        db.execSQL(periodTypes);

        // Loan status lookup rows with a name and a description, keyed by the server id in
        // loan_status_id.
        String loanStatuses = "CREATE TABLE " + LOAN_STATUS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOAN_STATUS_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT NOT NULL"
                + ");";
        db.execSQL(loanStatuses);

        // status is declared TEXT. insertLocation writes 1, updateLocation writes the caller's
        // value, and getLocationsUnsynced selects rows where status = 0.
        String locations = "CREATE TABLE " + LOCATIONS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOCATION_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + REGION_ID + " INTEGER NOT NULL, "
                + LATITUDE + " TEXT NOT NULL, "
                + LONGITUDE + " TEXT NOT NULL, "
                + STATUS + " TEXT NOT NULL"
                + ");";
        db.execSQL(locations);

        // Region lookup rows; locations refer to them through region_id.
        String regions = "CREATE TABLE " + REGIONS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + REGION_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(regions);

        // Crop lookup rows. saveCrops also adds an "Other" row with crop_id 999999999.
        String crops = "CREATE TABLE " + CROPS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CROP_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(crops);

        // The id column named by STATUS_ID is called primary_crop, as the constant's value says.
        String status = "CREATE TABLE " + STATUS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + STATUS_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL"
                + ");";
        db.execSQL(status);

        // Purchasing clerk level lookup rows with a name and a description.
        String pc_levels = "CREATE TABLE " + PC_LEVELS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PC_LEVEL_ID + " INTEGER NOT NULL, "
                + NAME + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT NOT NULL"
                + ");";
        db.execSQL(pc_levels);

        // Unlike the other tables, the key is workshop_attendance_id, and the farmer's local and
        // server ids are stored as TEXT. time_stamp receives the insert time from its default.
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
        // IF NOT EXISTS matters here because drop() does not drop languages and then calls this
        // method again. onUpgrade creates the same table with the same statement.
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
        // Deletes the rows but keeps the tables and their schema. The languages table is not in
        // this list, so its rows are kept. A failure throws straight to the caller, because the
        // method has no try block.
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
        // Same deletions as logout, so the languages rows are kept here as well.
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
        // All rows in the dropped tables are lost. The languages table is neither dropped nor
        // emptied.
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
        // Recreates the dropped tables on the same open database. It is reached only after every
        // DROP has succeeded.
        createDatabases(ourDatabase);
    }

    /**
     * Stores each clerk and then that clerk's "farmers" array, which goes on to loans and
     * repayments, inside one transaction. The transactions opened by saveFarmerData and the
     * methods below it nest inside this one, so on Android the outer commit happens only if every
     * nested transaction was marked successful. A failed insert of one clerk does not stop its
     * farmers from being saved, because insertPurchasingClerksData reports failure with false
     * instead of throwing.
     */
    public boolean savePurchasingClerksData(JSONArray pcList) {
        try {
            ourDatabase.query(PURCHASING_CLERKS_TABLE, null, null, null, null, null, null);
            ourDatabase.beginTransaction();
            // Every element must be a JSON object with a "farmers" array. If it is missing,
            // getJSONArray throws, the loop stops, and the catch below returns false.
            for (int i = 0; i < pcList.length(); i++) {
                // initialize and save purchasing clerk data
                insertPurchasingClerksData(pcList.getJSONObject(i));

                // insert farmers for each of the purchasing clerks
                saveFarmerData(pcList.getJSONObject(i).getJSONArray("farmers"));
            }
            // The success mark must come before endTransaction. Ending the transaction without it
            // rolls back every row inserted since beginTransaction.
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
     * Copies four server fields into a new row. There is no duplicate check, so saving the same
     * clerk twice gives two rows with the same purchasing_clerk_id, and getPurchasingClerk returns
     * the first of them. insertOrThrow turns a missing NOT NULL value into an exception, which is
     * reported as false.
     */
    public boolean insertPurchasingClerksData(JSONObject clerk) {
        try {
            ContentValues cp = new ContentValues();
            // The server's "id" becomes purchasing_clerk_id. The row's own id is assigned by
            // AUTOINCREMENT.
            cp.put(PURCHASING_CLERK_ID, clerk.getInt("id"));
            cp.put(DISTRICT_MANAGER_ID, clerk.getInt(DISTRICT_MANAGER_ID));
            cp.put(NAME, clerk.getString(NAME));
            cp.put(PHONE, clerk.getString(PHONE));

            ourDatabase.insertOrThrow(PURCHASING_CLERKS_TABLE, null, cp);
            Log.d("FIBR", "Purchasing Clerk Id : " + clerk.getInt("id") + " saved");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return false;
        }
    }

    /**
     * Reads every clerk row and fills each clerk's farmer list through getFarmers(int), which runs
     * one more query per clerk. An empty table gives an empty list. On an exception the list holds
     * the clerks added before it.
     */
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
                // The farmers are matched by the clerk's server id, which is the same value
                // insertFarmer stores in the farmers' purchasing_clerk_id.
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
        return purchasingClerks;
    }

    /**
     * Looks up a clerk by server id, not by local id. Only the first matching row is used, and its
     * farmers are loaded as in getPurchasingClerks. Returns null when no row matches or on any
     * exception.
     */
    public PurchasingClerk getPurchasingClerk(int purchasingClerkId) {
        try {
            String where = PURCHASING_CLERK_ID + " = " + purchasingClerkId;

            Cursor cursor = ourDatabase.query(PURCHASING_CLERKS_TABLE, null, where, null, null, null, null);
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

    /**
     * For each farmer object, insertFarmer runs first and then saveLoans with that farmer's
     * "loans" array, all inside one nested transaction. The result of insertFarmer is not checked,
     * so the loans of a farmer whose insert failed are still stored. Those loans carry
     * local_farmer_id 0 and the server farmer id; updateLoanLocalFarmerId links them to a local
     * farmer later.
     */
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

    /*************************************** FARMERS ********************************/
    /**
     * This method will insert farmer into SQLite when called
     *
     * @param object farmer JSON object as received from the server
     * @return true is farmer is insert successfully and false if insert fails
     */
    public boolean insertFarmer(JSONObject object) {
        // Maps one server farmer object into a farmers row. Optional fields that arrive as JSON
        // null become empty strings, because those columns are NOT NULL. Any required key that is
        // missing throws, and then no row is written and the method returns false.
        try {
            ContentValues values = new ContentValues();

            // The server id goes into server_farmer_id. This local row gets its own autoincrement
            // id.
            values.put("server_farmer_id", object.getInt("id"));
            values.put("purchasing_clerk_id", object.getInt("purchasing_clerk_id"));
            values.put("name", object.getString("name"));
            // isNull is true both for a missing key and for a JSON null. Either way the phone
            // becomes "".
            values.put("phone", object.isNull("phone") ? "" : object.getString("phone"));
            // age is read as text, and the INTEGER affinity of the column stores numeric text as
            // an integer.
            values.put("age", object.getString("age"));
            values.put("language", object.getString("language"));
            values.put("year_of_birth", object.getString("year_of_birth"));
            values.put("primary_crop", object.getString("primary_crop"));


            // A JSON null location comes back as JSONObject.NULL, whose string form is "null". In
            // that case the location column is left unset (the column allows NULL). Otherwise only
            // the nested object's "name" is stored.
            if (object.get("location") != null) {
                if (!(object.get("location").toString().equals("null"))) {
                    JSONObject loc = object.getJSONObject("location");
                    values.put("location", loc.getString("name"));
                }
            }

            values.put("gender_id", object.getInt("gender_id"));

            // A null or false flag gives 0 and true gives 1. The image file names below depend on
            // these values.
            int hasProfileImage = object.isNull("has_profile_image") ? 0 : (object.getBoolean("has_profile_image")) ? 1 : 0;
            int hasIdImage = object.isNull("has_id_image") ? 0 : (object.getBoolean("has_id_image")) ? 1 : 0;


            // The image name is built from the server id, so a farmer with id 57 and a profile
            // image gets "profile_image_57.jpg". Without an image the column is "".
            values.put("image", hasProfileImage == 0 ? "" : "profile_image_" + object.getInt("id") + ".jpg");
            values.put("id_image", hasIdImage == 0 ? "" : "id_image_" + object.getInt("id") + ".jpg");
            values.put("id_number", object.isNull("id_number") ? "" : object.getString("id_number"));

            // Only the first connected survey is used. An empty array gives an empty generated id.
            String generatedId = object.getJSONArray("connected_surveys").length() == 0 ? "" :
                    object.getJSONArray("connected_surveys").getJSONObject(0).getString("response_id");

            values.put("generated_id", generatedId);
            // Status 1 marks the row as already on the server, which keeps it out of the
            // unregistered and updated queries. generated_id_status is 1 exactly when a generated
            // id was found.
            values.put("status", 1);
            values.put("generated_id_status", generatedId.isEmpty() ? 0 : 1);
            // The server's own timestamps replace the column defaults.
            values.put("created_at", object.getString("created_at"));
            values.put("updated_at", object.getString("updated_at"));
            // Throws on a constraint failure. The catch below turns that into false.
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
        // Builds a farmer row created on the device. server_farmer_id, updated_at and
        // generated_id_status are not set, so they take their defaults: 0, the insert time and 0.
        // Passing s = 0 makes the row visible to getNonRegisteredFarmers.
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
            // The caller's date string is stored exactly as given. getFarmerByCreatedAt can only
            // find the row again with the identical string.
            values.put("created_at", date);
            values.put("status", s);
            // Returns the new local id, which later becomes the local_farmer_id of this farmer's
            // loans and repayments. Returns -1 when the insert fails.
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
        // Returns every farmer, newest local row first, because of the id DESC order.
        ArrayList<Farmer> farmerList = new ArrayList<>();
        try {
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
                // The status is read as a string and parsed. A value that is not a number throws,
                // which ends the loop; the catch then returns the farmers read up to that row.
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
     * clerkId is the server clerk id stored in purchasing_clerk_id. No order is requested. An
     * empty list means either no match or an error.
     */
    public ArrayList<Farmer> getFarmers(int clerkId) {
        ArrayList<Farmer> farmerList = new ArrayList<Farmer>();
        try {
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
        // Selects rows that were created on the device and never registered: no server id and
        // status 0. A row with server id 0 but another status is not returned.
        ArrayList<Farmer> farmerList = new ArrayList<Farmer>();
        try {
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
     * Returns the whole first farmer row whose name equals the argument exactly, or null.
     * String.valueOf turns a null name into the text "null", so a null argument searches for that
     * text.
     */
    public Farmer getFarmerImage(String name) {
        Log.d("Name Param", "" + name);
        try {
            String selection = "name = ?";
            String[] selectionArgs = {String.valueOf(name)};
            Cursor cursor = ourDatabase.query("farmers", null, selection, selectionArgs, null, null, null);
            Log.d("Farmer Count", Integer.toString(cursor.getCount()));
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
    public Farmer getFarmer(String name, String phone, String location) {
        // All three values must match exactly. A farmer whose location column is NULL never
        // matches location = ?, so farmers stored from the server with a null location cannot be
        // found through this method.
        try {
            String selection = "name = ? AND phone = ? AND location = ?";
            String[] selectionArgs = {String.valueOf(name), String.valueOf(phone), String.valueOf(location)};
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
     * Looks a farmer up by the survey response id stored in generated_id.
     */
    public Farmer getFarmer(String generatedId) {
        try {
            // The id is bound as an argument, so its text is compared literally instead of being
            // spliced into the SQL.
            String selection = "generated_id = ?";
            String[] selectionArgs = {String.valueOf(generatedId)};
            Cursor cursor = ourDatabase.query("farmers", null, selection, selectionArgs, null, null, null);
            // An empty generatedId matches rows whose generated_id is "", which includes server rows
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

    /**
     * Exact string match on created_at. Device rows hold whatever date string insertFarmer
     * received, and server rows hold the server's string, so the format has to be identical. Only
     * the first matching farmer is returned.
     */
    public Farmer getFarmerByCreatedAt (String createdAt)
    {
        try
        {
            String whereClause = "created_at = ?";

            Cursor cursor = ourDatabase.query("farmers", null, whereClause, new String[]{String.valueOf(createdAt)}, null, null, null);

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
     * Looks a farmer up by its local id. Returns null when no row matches or on any exception.
     */
    public Farmer getLocalFarmer (long id)
    {
        try
        {
            // The long is written into the SQL as a number.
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

    /**
     * Looks a farmer up by server id. Passing 0 returns the first farmer that has no server id
     * yet, not a specific one.
     */
    public Farmer getServerFarmer (int farmerId)
    {
        try
        {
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
     * Overwrites the editable farmer fields of the row whose local and server ids both match. For
     * a farmer that was never registered, serverFarmerId must be 0. Returns true even when no row
     * matched, because the count returned by update is ignored.
     */
    public boolean updateFarmer (int id, int serverFarmerId, String name, String language, String phone, int age,
    String year_of_birth, String primary_crop, int genderId, String image, String location, String voterId,
    String voterImage, String generatedId, int status)
    {
        try
        {
            // Builds a local 24-hour timestamp in the pattern shown. It replaces the stored
            // updated_at, including on rows that came from the server.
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

            // Both ids must match, so a stale server id in the caller's Farmer means nothing is
            // updated.
            String whereClause = "id = " + id + " AND server_farmer_id = " + serverFarmerId;

            // The status the caller passes is stored as is. Passing 2 for a farmer that has a
            // server id puts it into getUpdatedFarmers.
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
     * Sets the generated id, its status, the sync status and updated_at on one farmer chosen by
     * local id.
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

    /**
     * Same changes as updateLocalFarmer, but every row with the given server id is updated.
     * Passing 0 would change every farmer that is not yet registered.
     */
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

    /**
     * The where clause uses the same generated id that is being written, so generated_id itself
     * never changes. Only the status fields and updated_at change, on every farmer that shares the
     * id. An empty id reaches every farmer stored without one.
     */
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

            // Bound as an argument, like the lookup in getFarmer(String).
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
     * Sets the server id on the local farmer, then copies it into that farmer's loans and
     * repayments, then broadcasts both ids. The farmer row is updated before the child rows, and
     * the results of the two child updates are not checked, so true only means that this method
     * itself did not throw.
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

            // Loans created on the device carry local_farmer_id. This step gives them the farmer's
            // new server id as well.
            updateLoanServerFarmerId(localFarmerId, serverFarmerId);

            updateRepaymentServerFarmerId(localFarmerId, serverFarmerId);

            // The broadcast goes out only after all three updates, so a receiver that reads the
            // database sees the new ids.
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

    /**
     * Changes only the status of every farmer with this server id. updated_at is left as it is.
     */
    public boolean updateFarmerStatus (int serverFarmerId, int status)
    {
        try
        {
            ContentValues cv = new ContentValues();

            cv.put("status", status);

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

    /**
     * Fetches every row just to count them. A 0 returned from the catch cannot be told apart from
     * an empty table.
     */
    public int getFarmerCount ()
    {
        try
        {
            int count;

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

    /**
     * Uses the same condition as getNonRegisteredFarmers, so the count matches that list while
     * both conditions are kept the same.
     */
    public int getNonRegisteredFarmerCount ()
    {
        try
        {
            int count;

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

    /**
     * Uses the same condition as getUpdatedFarmers.
     */
    public int getUpdatedFarmerCount ()
    {
        try
        {
            int count;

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

    /**
     * Stores each loan and then its "loan_repayments" array inside one nested transaction. A loan
     * whose insert failed still has its repayments saved, because insertLoan returns false instead
     * of throwing.
     */
    public boolean saveLoans (JSONArray loans)
    {
        try
        {
            ourDatabase.query("loans", null, null, null, null, null, null);

            ourDatabase.beginTransaction();

            for (int i = 0; i < loans.length(); i++)
            {
                insertLoan(loans.getJSONObject(i));

                // Every loan object must contain a "loan_repayments" array. If it is missing,
                // getJSONArray throws and the catch returns false.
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
     * Maps one server loan object into a loans row. Nullable JSON fields fall back to the column
     * defaults or to "". Required keys such as "id", "farmer_id" or "loan_status_id" throw when
     * missing, and then no row is written.
     */
    public boolean insertLoan (JSONObject loan)
    {
        try
        {
            String generatedId;

            ContentValues values = new ContentValues();

            values.put("server_loan_id", loan.getInt("id"));
            // Loans from the server are linked only by server_farmer_id. updateLoanLocalFarmerId
            // later fills in the local id.
            values.put("local_farmer_id", 0);
            values.put("server_farmer_id", loan.getInt("farmer_id"));
            values.put("purchasing_clerk_id", loan.getInt("purchasing_clerk_id"));
            values.put("loan_type_id", loan.getInt("loan_type_id"));
            // Amounts are kept as the server's text. The loan getters parse them with
            // Double.parseDouble, so the text must be numeric.
            values.put("principal", loan.getString("principal"));
            values.put("cummulative_interest", loan.getString("cummulative_interest"));
            values.put("amount_requested", loan.getString("amount_requested"));
            // Null purpose and grant_date become "" because their columns are NOT NULL.
            // payment_date can stay null because its column allows it.
            values.put("purpose", loan.isNull("purpose") ? "" : loan.getString("purpose"));
            values.put("period_type_id", loan.getInt("period_type_id"));
            values.put("loan_period", loan.getInt("loan_period"));
            values.put("grant_date", loan.isNull("grant_date") ? "" : loan.getString("grant_date"));
            // Putting null into ContentValues stores SQL NULL. getLastDueDateOfPaymentAsc sorts
            // such rows first.
            values.put("payment_date", loan.isNull("payment_date") ? null : loan.getString("payment_date"));
            values.put("payment_status", loan.isNull("payment_status") ? 0 : loan.getInt("payment_status"));
            values.put("product_id", loan.isNull("product_id") ? 0 : loan.getInt("product_id"));
            values.put("quantity", loan.isNull("quantity") ? 0 : loan.getInt("quantity"));
            values.put("created_at", loan.getString("created_at"));

            // Read with getInt, so the server has to send a number or numeric text here. A
            // non-null value other than 0 counts as present.
            int hasVoiceSignature1 = loan.isNull("has_voice_signature_1") ? 0 : loan.getInt("has_voice_signature_1");

            int hasVoiceSignature2 = loan.isNull("has_voice_signature_2") ? 0 : loan.getInt("has_voice_signature_2");

            // For loan id 31 with a first signature the name is "voice_signature_1_31.", ending
            // with a dot and no extension. getLoans(int) requires voice_signature_2 to be
            // non-empty.
            values.put("voice_signature_1", hasVoiceSignature1 == 0 ? "" : "voice_signature_1_" + loan.getInt("id") + ".");
            values.put("voice_signature_2", hasVoiceSignature2 == 0 ? "" : "voice_signature_2_" + loan.getInt("id") + ".");

            // The server's loan_status_id is stored in the local loan_state_id column.
            values.put("loan_state_id", loan.getInt("loan_status_id"));

            // The fallbacks 1 and "" are the same values as the column defaults.
            values.put("paytime_status_id", loan.isNull("paytime_status_id") ? 1 : loan.getInt("paytime_status_id"));
            values.put("paytime_id", loan.isNull("paytime_id") ? "" : loan.getString("paytime_id"));

            Log.d("FIBR", "Server Loan State Id : " + loan.getInt("loan_status_id"));

            // Taken from the first connected survey, as insertFarmer does.
            if (loan.getJSONArray("connected_surveys").length() == 0)
            {
                generatedId = "";
            }
            else
            {
                generatedId = loan.getJSONArray("connected_surveys").getJSONObject(0).getString("response_id");
            }

            values.put("generated_id", generatedId);
            // Status 1 marks the loan as synced, which keeps it out of getUnSyncedLoans and the
            // unsynced counts.
            values.put("status", 1);
            values.put("generated_id_status", !generatedId.isEmpty() ? 1 : 0);
            // A null device id becomes "" because the column is NOT NULL.
            values.put("device_id", loan.isNull("device_id") ? "" : loan.getString("device_id"));
            values.put("status", 1);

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
     * Inserts a loan created on the device and returns its new local id, or -1 on failure.
     * server_loan_id, payment_date and is_deleted are not set, so they start as 0, NULL and 0
     * until the sync updates fill them. Every argument is logged before and after the insert.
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

            // The doubles are stored in TEXT columns, so 1500 is saved as the text "1500.0", which
            // Double.parseDouble reads back to the same value.
            ContentValues cv = new ContentValues();

            cv.put("local_farmer_id", localFarmerId);
            cv.put("server_farmer_id", farmerId);
            cv.put("purchasing_clerk_id", purchasingClerkId);
            cv.put("loan_type_id", loanTypeId);
            // The caller's principal is written unchanged; this method calculates no interest and
            // no total.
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

            // The returned id is what repayments store as local_loan_id, and updateServerLoanId
            // later uses it to find the row.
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

    /*
     * Reads rows of the loans table into Loan objects. Each getter builds a new list per call and maps
     * the same columns in the same way.
     */
  // Loans queries
  public ArrayList<Loan> getLoans(String whereClause) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

      // whereClause is raw SQL from the caller and is not escaped. Passing null returns every
      // loan, in no set order.
      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        // A text amount that is not a number throws NumberFormatException. That ends the loop, and
        // the catch returns the loans read so far.
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }

  /**
   * Returns every loan that shares this generated id, deleted ones included.
   */
  public ArrayList<Loan> getLoansWithGeneratedId(String generatedId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

      // Bound as an argument, so the id text is compared literally.
      String whereClause = "generated_id = ?";

      Cursor c = ourDatabase.query("loans",
          columns, whereClause, new String[]{String.valueOf(generatedId)}, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }

  /**
   * Returns the clerk's active loans: not deleted, loan_state_id 2 and a non-empty second voice
   * signature. Both getLastDueDateOfPayment methods use this same condition, so their dates come
   * from the same set of loans.
   */
  public ArrayList<Loan> getLoans(int purchasingClerkId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

      // clerk id is the server clerk id. insertLoan stores the same value in purchasing_clerk_id.
      String whereClause = "is_deleted = 0 AND purchasing_clerk_id = " + purchasingClerkId
          + " AND loan_state_id = 2"
          + " AND voice_signature_2 != ''";

      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }

  /**
   * Loans waiting to be sent: status 0 and not deleted. Unsent deleted loans are counted
   * separately by getUnSyncedDeletedLoansCount.
   */
  public ArrayList<Loan> getUnSyncedLoans() {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;
      // This condition must stay the same as the one in getUnSyncedLoansCount for the count to
      // match the list.
      String whereClause = "status = 0 AND is_deleted = 0";

      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }


  /**
   * No filter on is_deleted or state, so deleted loans are returned too. Loans saved from the
   * server have local_farmer_id 0 until updateLoanLocalFarmerId runs.
   */
  public ArrayList<Loan> getLoansByLocalFarmerId(int localFarmerId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;
      String whereClause = "local_farmer_id = " + localFarmerId;

      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }

  /**
   * Passing 0 returns every loan of every farmer that is not yet registered, not only one farmer's
   * loans.
   */
  public ArrayList<Loan> getLoansByServerFarmerId(int serverFarmerId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

      String whereClause = "server_farmer_id = " + serverFarmerId;

      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        loan.setPrincipal(Double.parseDouble(c.getString(c.getColumnIndex("principal"))));

        loan.setCummulativeInterest(Double.parseDouble(c.getString(c.
                    getColumnIndex("cummulative_interest"))));
        loan.setAmountRequested(Double.parseDouble(c.getString(c.getColumnIndex("amount_requested"))));
        loan.setPurpose(c.getString(c.getColumnIndex("purpose")));
        loan.setPeriodTypeId(c.getInt(c.getColumnIndex("period_type_id")));
        loan.setLoanPeriod(c.getInt(c.getColumnIndex("loan_period")));
        loan.setGrantDate(c.getString(c.getColumnIndex("grant_date")));
        loan.setProductId(c.getInt(c.getColumnIndex("product_id")));
        loan.setQuantity(c.getInt(c.getColumnIndex("quantity")));
        loan.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        loan.setVoiceSignature1(c.getString(c.getColumnIndex("voice_signature_1")));
        loan.setVoiceSignature2(c.getString(c.getColumnIndex("voice_signature_2")));
        loan.setPaymentStatus(c.getInt(c.getColumnIndex("payment_status")));
        loan.setLoanStateId(c.getInt(c.getColumnIndex("loan_state_id")));
        loan.setGeneratedId(c.getString(c.getColumnIndex("generated_id")));
        loan.setGeneratedIdStatus(c.getInt(c.getColumnIndex("generated_id_status")));
        loan.setDeviceId(c.getString(c.getColumnIndex("device_id")));
        loan.setStatus(c.getInt(c.getColumnIndex("status")));
        loan.setPaytimeStatusId(c.getInt(c.getColumnIndex("paytime_status_id")));
        loan.setPaytimeId(c.getString(c.getColumnIndex("paytime_id")));
        loan.setIsDeleted(c.getInt(c.getColumnIndex("is_deleted")));
        loans.add(loan);
      }
      c.close();
      Log.d("FIBR", "Loans Count: " + loans.size());
    } catch (Exception e) {
      e.printStackTrace();
      StaticUtils.saveErrorLogs(e);
    }

    return loans;
  }

    /**
     * Adds the loans that match the caller's raw where clause to the caller's list, newest local
     * id first, and returns that same list. When nothing matches, the last element of the list is
     * removed instead. That removal needs a non-empty list: on an empty list it throws, and the
     * catch returns the list unchanged.
     */
    public ArrayList<Loan> getUnPaidLoansByLocalFarmerId(ArrayList<Loan> loans, String where) {
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // Runs only when the query matched no loan, so rows are never added and removed in the
            // same call.
            if (cursor.getCount() == 0){
                loans.remove(loans.size() - 1);
            }

            while (cursor.moveToNext()) {
                Loan loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                loans.add(loan);
            }
            cursor.close();
            Log.d("FIBR", "Loans Count: " + loans.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return loans;
    }

    /**
     * Same behaviour as getUnPaidLoansByLocalFarmerId. The where clause alone decides which farmer
     * and which loans match.
     */
    public ArrayList<Loan> getUnPaidLoansByServerFarmerId(ArrayList<Loan> loans, String where) {
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // Removes the caller's last list element when the query finds no loan.
            if (cursor.getCount() == 0){
                loans.remove(loans.size() - 1);
            }

            while (cursor.moveToNext()) {
                Loan loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                loans.add(loan);
            }
            cursor.close();
            Log.d("FIBR", "Loans Count: " + loans.size());
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return loans;
    }

    /**
     * Like the unpaid variant, but loans may be null. Then nothing is removed, the rows go into a
     * new list, and that new list is returned. With a non-null list the rows are appended to it,
     * and when nothing matches its last element is removed.
     */
    public ArrayList<Loan> getPaidLoansByLocalFarmerId(ArrayList<Loan> loans, String where) {
        ArrayList<Loan> boxedLoans = new ArrayList<Loan>();
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // Both checks must hold: a null list skips the removal, and the removal only happens
            // when no row matched.
            if (loans != null) {
                if (cursor.getCount() == 0) {
                    loans.remove(loans.size() - 1);
                }
            }

            while (cursor.moveToNext()) {
                Loan loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                // Every row goes to exactly one of the two lists, and the returned list is chosen
                // by the same null test at the end.
                if (loans != null) {
                    loans.add(loan);
                } else {
                    boxedLoans.add(loan);
                }
            }
            cursor.close();
            if (loans != null) {
                Log.d("FIBR", "Loans Count: " + loans.size());
            } else {
                Log.d("FIBR", "Loans Count: " + boxedLoans.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        // With a null argument the result is the fresh list. It is empty if nothing matched or an
        // error occurred.
        if (loans != null) {
            return loans;
        }
        return boxedLoans;
    }

    /**
     * Same behaviour as getPaidLoansByLocalFarmerId, null handling included.
     */
    public ArrayList<Loan> getPaidLoansByServerFarmerId(ArrayList<Loan> loans, String where) {
        ArrayList<Loan> boxedLoans = new ArrayList<Loan>();
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            if (loans != null) {
                if (cursor.getCount() == 0) {
                    loans.remove(loans.size() - 1);
                }
            }

            while (cursor.moveToNext()) {
                Loan loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                if (loans != null) {
                    loans.add(loan);
                } else {
                    boxedLoans.add(loan);
                }
            }
            cursor.close();
            if (loans != null) {
                Log.d("FIBR", "Loans Count: " + loans.size());
            } else {
                Log.d("FIBR", "Loans Count: " + boxedLoans.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        if (loans != null) {
            return loans;
        }
        return boxedLoans;
    }

    /**
     * Returns the first loan that matches the caller's raw where clause, or null. No order is
     * requested, so when several rows match, SQLite decides which one comes first.
     */
    public Loan getUnPaidLoanByLocalFarmerId(String where) {
        Loan loan = null;
        try{
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                cursor.close();
                return loan;
            }
            cursor.close();
            return null;

        }catch (Exception e){
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return null;
    }


    /**
     * Same behaviour as getUnPaidLoanByLocalFarmerId.
     */
    public Loan getUnPaidLoanByServerFarmerId(String where) {
        Loan loan = null;
        try{
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
                cursor.close();
                return loan;
            }
            cursor.close();
            return null;

        }catch (Exception e){
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return null;
    }

    /**
     * Looks a loan up by local id. It returns null when the loan is deleted or in state 7, just as
     * when no row exists.
     */
    public Loan getLocalLoan(int loanId) {
        try {
            // The state 7 and is_deleted filters are shared with getServerLoan.
            String condition = "id = " + loanId + " AND loan_state_id != 7 AND is_deleted = 0";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                Loan loan = new Loan();

                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));

                cursor.close();
                return loan;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return null;
        }
    }

    /**
     * Looks a loan up by server id with the same filters as getLocalLoan. Passing 0 returns the
     * first unsent loan, not a specific one.
     */
    public Loan getServerLoan(int loanId) {
        try {
            String condition = "server_loan_id = " + loanId + " AND loan_state_id != 7 AND is_deleted = 0";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                Loan loan = new Loan();

                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                loan.setPrincipal(Double.parseDouble(cursor.getString(cursor.getColumnIndex("principal"))));
                loan.setCummulativeInterest(Double.parseDouble(cursor.getString(cursor.getColumnIndex("cummulative_interest"))));
                loan.setAmountRequested(Double.parseDouble(cursor.getString(cursor.getColumnIndex("amount_requested"))));
                loan.setPurpose(cursor.getString(cursor.getColumnIndex("purpose")));
                loan.setPeriodTypeId(cursor.getInt(cursor.getColumnIndex("period_type_id")));
                loan.setLoanPeriod(cursor.getInt(cursor.getColumnIndex("loan_period")));
                loan.setGrantDate(cursor.getString(cursor.getColumnIndex("grant_date")));
                loan.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
                loan.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                loan.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                loan.setVoiceSignature1(cursor.getString(cursor.getColumnIndex("voice_signature_1")));
                loan.setVoiceSignature2(cursor.getString(cursor.getColumnIndex("voice_signature_2")));
                loan.setPaymentStatus(cursor.getInt(cursor.getColumnIndex("payment_status")));
                loan.setLoanStateId(cursor.getInt(cursor.getColumnIndex("loan_state_id")));
                loan.setGeneratedId(cursor.getString(cursor.getColumnIndex("generated_id")));
                loan.setGeneratedIdStatus(cursor.getInt(cursor.getColumnIndex("generated_id_status")));
                loan.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                loan.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                loan.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                loan.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                loan.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));

                cursor.close();
                return loan;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return null;
        }
    }

    //Get Last Due Date
    public String getLastDueDateOfPaymentDesc(int purchasingClerkId) {
        // Returns the latest payment_date among the clerk's active loans, or null if there are
        // none. The dates are text, so the sort follows text order, which matches date order only
        // when every value uses a sortable pattern such as year-month-day.
        try {
            String condition = "is_deleted = 0 AND purchasing_clerk_id = " + purchasingClerkId + " AND loan_state_id = 2 AND voice_signature_2 != ''";
            // SQLite sorts NULL before any value, so NULL dates come last in descending order.
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, "payment_date DESC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String lastDate = cursor.getString(cursor.getColumnIndex("payment_date"));

                cursor.close();
                return lastDate;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return null;
        }

    }

    //Get Last Due Date
    public String getLastDueDateOfPaymentAsc(int purchasingClerkId) {
        // Returns the earliest payment_date among the same active loans as the Desc variant.
        try {
            String condition = "is_deleted = 0 AND purchasing_clerk_id = " + purchasingClerkId + " AND loan_state_id = 2 AND voice_signature_2 != ''";
            // In ascending order NULL comes first, so a single active loan without a payment date
            // makes this return null.
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, "payment_date ASC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String lastDate = cursor.getString(cursor.getColumnIndex("payment_date"));

                cursor.close();
                return lastDate;
            }
            cursor.close();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return null;
        }

    }

    //Update Servers Loan Data
    public boolean updateLoanByLocalFarmer(int localFarmerId, String createdAtServer, String generatedId, String deviceId, int status, int generatedIdStatus) {
        // Sets the generated id, device id and both status fields on the loans of one local farmer
        // that have exactly this created_at string.
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // The farmer id goes into the SQL as a number, and created_at is bound as an argument.
            String condition = "local_farmer_id = " + localFarmerId + " AND created_at = ?";
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(createdAtServer)});

            Log.d("FIBR", "Created At: " + createdAtServer + " and Generated Id: " + generatedId + " updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * The where clause matches the same generated id that is written, so only device_id and the
     * status fields change, on every loan that shares the id.
     */
    public boolean updateLoanByLocalFarmer(String generatedId, String deviceId, int status, int generatedIdStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // An empty generated id matches every loan stored without one.
            String condition = "generated_id = ?";
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(generatedId)});

            Log.d("FIBR", "Generated Id: " + generatedId + " updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    //Update Servers Loan Data
    public boolean updateLoanByServerFarmer(int serverFarmerId, String createdAtServer, String generatedId, String deviceId, int status, int generatedIdStatus) {
        // Like the created_at overload for local farmers, but matched by server farmer id. Passing
        // 0 covers loans of all unregistered farmers that have that created_at.
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            String condition = "server_farmer_id = " + serverFarmerId + " AND created_at = ?";
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(createdAtServer)});

            Log.d("FIBR", "Created At: " + createdAtServer + " and Generated Id: " + generatedId + " updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Same behaviour as the generated id overload for local farmers. The two methods run identical
     * SQL.
     */
    public boolean updateLoanByServerFarmer(String generatedId, String deviceId, int status, int generatedIdStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            String condition = "generated_id = ?";
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(generatedId)});

            Log.d("FIBR", "Generated Id: " + generatedId + " updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Records the second voice signature together with the grant date, loan state and sync status.
     * A state of 2 with a non-empty signature puts the loan into getLoans(int) and the due-date
     * queries.
     */
    public boolean updateLoanSecondVoiceSignature(int serverLoanId, String voiceSignature2, String createdAtServer, String grantDate, int loanStateId, int status) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("voice_signature_2", voiceSignature2);
            loanData.put("grant_date", grantDate);
            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            // Matched by server loan id and created_at. For a loan not yet on the server, pass 0,
            // which then reaches every unsent loan with that created_at.
            String condition = "server_loan_id = " + serverLoanId + " AND created_at = ?";
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(createdAtServer)});

            Log.d("FIBR", "Second Voice Signature updated for Loan Id " + serverLoanId + " and Created At " + createdAtServer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return false;
    }

    /**
     * Sets the server id on one local loan, then copies it into the repayments made on that local
     * loan. The repayment update's result is not checked.
     */
    public boolean updateServerLoanId(int localLoanId, int serverLoanId) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("server_loan_id", serverLoanId);

            String condition = "id = " + localLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Server Loan Id: " + serverLoanId + " id updated");

            // Repayments made before sync carry only local_loan_id, and this gives them the server
            // loan id too.
            updateRepaymentServerLoanId(localLoanId, serverLoanId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    //Update Servers Loan Data
    public boolean updateLoansLoanStatus(int localLoanId, int serverLoanId, int loanStateId, int status) {
        // Changes the state and sync status of the loan whose local and server ids both match. For
        // an unsent loan the server id must be 0.
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            String condition = "id = " + localLoanId + " AND server_loan_id = " + serverLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Server Loan Id: " + serverLoanId + " loan status updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Changes only the sync status, with the same two-id match as updateLoansLoanStatus.
     */
    public boolean updateLoanStatus(int localLoanId, int serverLoanId, int status) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("status", status);

            String condition = "id = " + localLoanId + " AND server_loan_id = " + serverLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Server Loan Id: " + serverLoanId + " status updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Matched by local id only, so it also reaches loans that already have a server id.
     */
    public boolean updateLocalLoanPaymentStatus(int localLoanId, int paymentStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("payment_status", paymentStatus);

            String condition = "id = " + localLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Local Loan Id: " + localLoanId + " payment status updated to " + paymentStatus);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Passing 0 updates the payment status of every loan not yet on the server.
     */
    public boolean updateServerLoanPaymentStatus(int serverLoanId, int paymentStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("payment_status", paymentStatus);

            String condition = "server_loan_id = " + serverLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Server Loan Id: " + serverLoanId + " payment status updated to " + paymentStatus);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Gives every loan with this farmer's server id the farmer's local id, which links loans saved
     * from the server with local_farmer_id 0. A farmer whose server id is 0 would give its local
     * id to every unsent loan.
     */
    public boolean updateLoanLocalFarmerId(Farmer farmer) {
        try {

            ContentValues loanData = new ContentValues();

            loanData.put("local_farmer_id", farmer.getId());

            // Both ids are read from the Farmer object the caller passes, so it must come from the
            // database.
            String condition = "server_farmer_id = " + farmer.getServerFarmerId();
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Loan Local Farmer Id: " + farmer.getId() + " id updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * The reverse of updateLoanLocalFarmerId. updateServerFarmerId calls it after a device farmer
     * is registered.
     */
    public boolean updateLoanServerFarmerId(int localFarmerId, int serverFarmerId) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("server_farmer_id", serverFarmerId);

            String condition = "local_farmer_id = " + localFarmerId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Loan Server Farmer Id: " + serverFarmerId + " id updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Sets the status fields and is_deleted on the loan whose local and server ids both match. A
     * loan with is_deleted 1 drops out of every query that filters on is_deleted = 0.
     */
    public boolean updateLoanDeletedStatus(int localLoanId, int serverLoanId, int status, int loanStatusId, int isDeleted) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("status", status);
            loanData.put("loan_status_id", loanStatusId);
            loanData.put("is_deleted", isDeleted);

            String condition = "id = " + localLoanId + " AND server_loan_id = " + serverLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Loan Id Deleted: Local: " + localLoanId + " - Server: " + serverLoanId + " id updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    /**
     * Changes the state and sync status of every loan with this server id.
     */
    public boolean updateLoanStateId(int serverLoanId, int loanStateId, int status) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            String condition = "server_loan_id = " + serverLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Loan Server Id: " + serverLoanId + " Loan State Id set to " + loanStateId);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    //Get Count of unsynced loans
    public int getUnSyncedLoansCount() {
        // Uses the same condition as getUnSyncedLoans. A 0 returned from the catch looks the same
        // as nothing to send.
        try {
            String condition = "status = 0 AND is_deleted = 0";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);
            int unSyncedLoansCount = cursor.getCount();
            cursor.close();
            return unSyncedLoansCount;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return 0;
        }
    }

    //Get Count of unsynced Deleted loans
    public int getUnSyncedDeletedLoansCount() {
        // Counts soft-deleted loans whose deletion has not been sent yet.
        try {
            String condition = "status = 0 AND is_deleted = 1";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);
            int unSyncedDeletedLoansCount = cursor.getCount();
            cursor.close();
            return unSyncedDeletedLoansCount;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
            return 0;
        }
    }

    //Delete synced loans
    public boolean deleteLoan(int localLoanId) {
        // Removes the row for good. Repayments that point to this local loan stay. Unlike most
        // methods here, the catch only prints the stack trace. Returns true even when no row had
        // this id.
        try {
            String condition = "id = " + localLoanId;
            int noRowsDeleted = ourDatabase.delete("loans", condition, null);

            Log.d("FIBR", noRowsDeleted + " rows deleted from Loans Table");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Inserts each repayment inside one nested transaction. A repayment that fails to insert is
     * skipped, and the rest are still stored.
     */
    public boolean saveRepayments(JSONArray repayments) {
        boolean result = false;
        try {
            ourDatabase.query("repayments", null, null, null, null, null, null);
            // Start transaction
            ourDatabase.beginTransaction();

            for (int x = 0; x < repayments.length(); x++) {
                insertRepayment(repayments.getJSONObject(x));
            }

            // Make the changes
            ourDatabase.setTransactionSuccessful();

            // End transaction
            ourDatabase.endTransaction();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return result;
    }

    //Insert Repayment received from the server
    public boolean insertRepayment(JSONObject repayment) {
        // Maps one server repayment. It has no local ids yet, so it is linked through the server
        // farmer and loan ids.
        try {
            ContentValues repaymentData = new ContentValues();

            repaymentData.put("repayment_id", repayment.getInt("id"));
            // Local ids start at 0. Nothing in the shown updates fills them in later for server
            // repayments.
            repaymentData.put("local_farmer_id", 0);
            repaymentData.put("server_farmer_id", repayment.getInt("farmer_id"));
            repaymentData.put("local_loan_id", 0);
            repaymentData.put("server_loan_id", repayment.getInt("loan_id"));
            repaymentData.put("amount", repayment.getString("amount"));
            repaymentData.put("created_at", repayment.getString("created_at"));
            repaymentData.put("paytime_status_id", (repayment.isNull("paytime_status_id")) ? 1 : repayment.getInt("paytime_status_id"));
            repaymentData.put("paytime_id", (repayment.isNull("paytime_id")) ? "" : repayment.getString("paytime_id"));

            // JSON true becomes 1; false or null becomes 0.
            repaymentData.put("is_kind", (repayment.isNull("is_kind")) ? 0 : ((repayment.getBoolean("is_kind")) ? 1 : 0));

            // Stores the numeric form of created_at, which getRepaymentsPending sorts on.
            repaymentData.put("time_in_milliseconds", StaticUtils.getDateTimeInMilliSeconds(repayment.getString("created_at")));

            // Status 1 keeps server repayments out of getUnSyncedRepayments.
            repaymentData.put("status", 1);

            ourDatabase.insertOrThrow("repayments", null, repaymentData);
            Log.d("FIBR", "Repayment Server Id : " + repayment.getInt("id") + " saved");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return false;
    }

    //Insert Repayment
    public long insertRepayment(int localFarmerId, int serverFarmerId, int localLoanId, int serverLoanId, boolean isFullPayment, int isKind, double amount, String createdAtServer, int paytimeStatusId, String paytimeId, int status) {
        // Inserts a repayment made on the device and returns its local id, or -1. repayment_id is
        // not set, so it stays 0 until updateRepaymentId stores the server id. isFullPayment is
        // not written to the row.
        try {
            ContentValues repaymentData = new ContentValues();

            repaymentData.put("local_farmer_id", localFarmerId);
            repaymentData.put("server_farmer_id", serverFarmerId);
            repaymentData.put("local_loan_id", localLoanId);
            repaymentData.put("server_loan_id", serverLoanId);
            // A double in a TEXT column is stored as text such as "250.0". The getters read it
            // with getDouble, which converts it back.
            repaymentData.put("amount", amount);
            repaymentData.put("created_at", createdAtServer);
            repaymentData.put("time_in_milliseconds", StaticUtils.getDateTimeInMilliSeconds(createdAtServer));
            repaymentData.put("paytime_status_id", paytimeStatusId);
            repaymentData.put("paytime_id", paytimeId);
            repaymentData.put("is_kind", isKind);
            repaymentData.put("status", status);

            // The local id returned here is the one that updateRepaymentId later looks up.
            long repaymentId = ourDatabase.insertOrThrow("repayments", null, repaymentData);

            Log.d("FIBR", "Repayment with Id : " + repaymentId + " saved");

            return repaymentId;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return -1;

    }

    /**
     * Returns every repayment in no set order, each marked as selected.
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
            	// amount is a TEXT column, and getDouble converts its numeric text. Non-numeric
            	// text would read as 0.
            	repayment.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                repayment.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                repayment.setDateTimeInMilliSeconds(cursor.getLong(cursor.getColumnIndex("time_in_milliseconds")));
                repayment.setPaytimeStatusId(cursor.getInt(cursor.getColumnIndex("paytime_status_id")));
                repayment.setPaytimeId(cursor.getString(cursor.getColumnIndex("paytime_id")));
                repayment.setIsKind(cursor.getInt(cursor.getColumnIndex("is_kind")));
            	repayment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            	// Every repayment starts selected. Callers can change the flag on their own
            	// copies.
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
     * Returns repayments whose paytime status is below 4, newest first. Each row also needs a
     * matching loan through getServerLoan, which costs one extra query per repayment.
     */
    public ArrayList<Repayment> getRepaymentsPending(){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		// The limit 4 is compared numerically. Repayments saved without a paytime status
    		// default to 1 and so are included.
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

            	// getServerLoan returns null for deleted loans, loans in state 7 and missing
            	// loans, so their repayments are dropped as well. For server_loan_id 0 it returns
            	// the first unsent loan, which need not be this repayment's loan.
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
     * Repayments waiting to be sent, meaning status 0.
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
     * Newest local id first; both ids must match, so for a loan not yet on the server (id 0) this
     * holds the repayments of every such loan of the farmer. The overload below keeps its own.
     */
    public ArrayList<Repayment> getRepayments(int serverLoanId, int serverFarmerId){
    	ArrayList<Repayment> repayments = new ArrayList<Repayment>();
    	
    	try {
    		// Both ids are written into the SQL as numbers. Repayments saved from the server and
    		// those made after sync both carry them.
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

    /** The loan's repayments; for a loan not yet on the server, only those made on its local id. */
    public ArrayList<Repayment> getRepayments(int localLoanId, int serverLoanId, int serverFarmerId){
        ArrayList<Repayment> repayments = getRepayments(serverLoanId, serverFarmerId);
        if (serverLoanId == 0) {
            // The loop walks backwards so that removing index i does not shift the entries still
            // to be checked. With local loan ids 5, 4, 5 and localLoanId 5, only index 1 is
            // removed and the other two stay in order.
            for (int i = repayments.size() - 1; i >= 0; i--) {
                if (repayments.get(i).getLocalLoanId() != localLoanId) {
                    repayments.remove(i);
                }
            }
        }
        return repayments;
    }
    
	/**
	 * repaymentId is the local row id. The server's id is stored in repayment_id, which is then
	 * the key for updateRepaymentStatus and updateRepaymentPaytimeDetails.
	 */
	public boolean updateRepaymentId(int repaymentId, int serverRepaymentId){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("repayment_id", serverRepaymentId);
    		
    		String where = "id = " + repaymentId;
    		ourDatabase.update("repayments", values, where, null);
    		
    		Log.d("FIBR", "Repayment Id: "+serverRepaymentId+" id updated");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Matched by server repayment id. Passing 0 would change every repayment that has not received
     * a server id.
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
     * Called from updateServerFarmerId. It copies the new server farmer id into every repayment of
     * that local farmer.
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
     * Called from updateServerLoanId. It copies the new server loan id into every repayment made
     * on that local loan.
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
     * Matched by the server repayment id. A paytime status of 4 or more removes the repayment from
     * getRepaymentsPending.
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
     * Same condition as getUnSyncedRepayments. It returns 0 on error.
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
    
    /**
     * Adds rows without clearing the table first, so saving the same list twice gives duplicate
     * rows, and getConstant returns the first of them.
     */
    public boolean saveConstants(JSONArray jsonArray){
    	try {
    		ourDatabase.query("constants", null, null, null, null, null, null);
    		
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
    
    /**
     * Stores one server constant by id, name and value.
     */
    public boolean insertConstant(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("constant_id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		// A null or missing value is stored as "0".
    		String value = "0";
    		if(!jsonObject.isNull("value")) value = jsonObject.getString("value");
    		values.put("value", value);
    		
    		ourDatabase.insertOrThrow("constants", null, values);
    		Log.d("FIBR", "Constant Server Id : "+jsonObject.getInt("id")+" saved");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Returns every constant in no set order.
     */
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
    
    /**
     * Exact name match, first row only. Returns null when nothing matches or on error.
     */
    public Constant getConstant(String name){
    	try {
    		String where = "name = ?";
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
    
    /**
     * Saves each category together with its products. The products are written in their own nested
     * transaction, which commits only if this one does.
     */
    public boolean saveInputCategories(JSONArray jsonArray){
    	try {
    		ourDatabase.query("input_categories", null, null, null, null, null, null);
    		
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
    
    /**
     * Writes the server id straight into the primary key, so saving a category that is already
     * stored fails on that key and returns false. The products are saved before the category row,
     * so they are inserted again even in that case.
     */
    public boolean insertInputCategory(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		// The explicit id replaces the autoincrement value. getInputCategory and
    		// getInputs(int) rely on it equalling the server id.
    		values.put("id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		
    		// Every category object must have a "products" array. If it is missing, getJSONArray
    		// throws and the category row is not inserted.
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
    
    /**
     * Returns every category in no set order.
     */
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
    
    /**
     * id equals the server category id here, because insertInputCategory wrote it that way.
     */
    public InputCategory getInputCategory(int id){
    	try {
    		String where = "id = "+id;
    		Cursor cursor = ourDatabase.query("input_categories", null, where, null, null, null, null);
    		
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
    
    /**
     * Inserts each product inside one nested transaction. Failed products are skipped.
     */
    public boolean saveInputs(JSONArray jsonArray){
    	try {
    		ourDatabase.query("inputs", null, null, null, null, null, null);
    		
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
    
    /**
     * Maps one product. The price stays text, and the category and stock values come from the
     * product's own fields.
     */
    public boolean insertInput(JSONObject jsonObject){
    	try {
    		ContentValues values = new ContentValues();
    		values.put("input_id", jsonObject.getInt("id"));
    		values.put("name", jsonObject.getString("name"));
    		values.put("input_price", jsonObject.getString("price"));
    		int hasimage = 0;
    		// The flag is 1 only when has_product_image is present and true.
    		if(!jsonObject.isNull("has_product_image"))if(jsonObject.getBoolean("has_product_image")) hasimage = 1;
    		String image = "";
    		// For product id 12 with an image the name is "p_12.jpg". Without an image it is "".
    		if(hasimage == 1) image = "p_"+jsonObject.getInt("id")+".jpg";
    		values.put("image", image);
    		// The category id arrives as text. The INTEGER affinity of the column stores numeric
    		// text as an integer.
    		values.put("input_category_id", jsonObject.getString("product_category_type_id"));
    		
    		int currentStock = 0;
    		// Missing or null stock counts are stored as 0.
    		if(!jsonObject.isNull("your_stock")) currentStock = jsonObject.getInt("your_stock");
    		values.put("current_stock", currentStock);
    		
    		int totalStock = 0;
    		if(!jsonObject.isNull("all_in_stock")) totalStock = jsonObject.getInt("all_in_stock");
    		values.put("total_stock", totalStock);
    		
    		ourDatabase.insertOrThrow("inputs", null, values);
    		Log.d("FIBR", "Input Id : "+jsonObject.getInt("id")+" saved");
    		return true;
    	} catch(Exception e){
    		e.printStackTrace();
        	StaticUtils.saveErrorLogs(e);
    	}
    	return false;
    }
    
    /**
     * Returns every product with its price parsed into a double. Non-numeric price text throws and
     * ends the list at that row.
     */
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
            	// The price column is NOT NULL text. A value that is not a number throws here, and
            	// the catch returns the inputs read so far.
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
    
    /**
     * inputCategoryId is the category's server id, which insertInput stored from
     * product_category_type_id.
     */
    public ArrayList<Input> getInputs(int inputCategoryId){
    	ArrayList<Input> inputs = new ArrayList<Input>();
    	
    	try {
    		String where = "input_category_id = "+inputCategoryId;
    		Cursor cursor = ourDatabase.query("inputs", null, where, null, null, null, null);
    		Log.d("Inputs Count", ""+cursor.getCount());

            while(cursor.moveToNext()){
            	Input input = new Input();
            	input.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	input.setInputId(cursor.getInt(cursor.getColumnIndex("input_id")));
            	input.setName(cursor.getString(cursor.getColumnIndex("name")));
            	String price = cursor.getString(cursor.getColumnIndex("input_price"));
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

    /*
     * Each method catches every exception, records it with StaticUtils.saveErrorLogs and reports
     * failure as null, false or an empty list instead of throwing. Callers must check the return
     * value.
     */
	// inputs table methods

	
	public Input getInput(int inputId){

		Input input = null;

		try {

			// Looked up by server product id. Returns null when nothing matches or on error.
			String query = "input_id" + " = " + inputId;

			Cursor cursor = ourDatabase.query("inputs", null, query, null, null, null, null);
			 
			if (cursor.getCount() > 0){

				cursor.moveToFirst();

				input = new Input();

				input.setId(cursor.getInt(cursor.getColumnIndex("id")));
				input.setInputId(cursor.getInt(cursor.getColumnIndex("input_id")));
				input.setName(cursor.getString(cursor.getColumnIndex("name")));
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
	 * Changes only current_stock, for every row with this server product id. total_stock is left
	 * unchanged.
	 */
	public boolean updateInputStock(int inputId, int currentStock){

		try {

			ContentValues values = new ContentValues();

			values.put("current_stock", currentStock);

			String whereClause = "input_id" + " = " + inputId;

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

		// Inserts each loan type inside one nested transaction, with no duplicate check.
		try {

			ourDatabase.query("loan_types", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < loantypes.length(); i++){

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

	/**
	 * The interest rate is kept as the server's text, and the getters parse it with
	 * Double.parseDouble.
	 */
	public boolean insertLoanType(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("loan_type_id", object.getInt("id"));
			values.put("name", object.getString("name"));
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
	 * Returns every loan type in no set order. Non-numeric rate text throws and ends the list at
	 * that row.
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
	 * Looked up by server loan type id. Returns null when nothing matches.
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

		// Inserts each period type inside one nested transaction, with no duplicate check.
		try {

			ourDatabase.query("period_types", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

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

	/**
	 * Maps one server period type. Both numbers are read as whole numbers.
	 */
	public boolean insertPeriodTypes(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("period_type_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			// getInt truncates a decimal, so a default_rate of 2.5 sent by the server would be
			// stored as 2.
			values.put("number_of_days", object.getInt("number_of_days"));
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

	/**
	 * Returns every period type in no set order.
	 */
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
	 * Looked up by server period type id. Returns null when nothing matches.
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

		// Inserts each loan status inside one nested transaction, with no duplicate check.
		try {

			ourDatabase.query("loan_status", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < loanstatus.length(); i++){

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

	/**
	 * Both name and description are required; a missing key throws and skips the row.
	 */
	public boolean insertLoanStatus(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("loan_status_id", object.getInt("id"));
			values.put("name", object.getString("name"));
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

	/**
	 * Returns every loan status in no set order.
	 */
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
	 * Looked up by server status id. Returns null when nothing matches.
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

		// Inserts each location inside one nested transaction, with no duplicate check.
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

	/**
	 * Maps one server location. Coordinates stay text.
	 */
	public boolean insertLocation(JSONObject object){

		try {

			ContentValues values = new ContentValues();

			values.put("location_id", object.getInt("id"));
			values.put("name", object.getString("name"));
			values.put("region_id", object.getInt("region_id"));
			// Null coordinates become "" because both columns are NOT NULL.
			values.put("latitude", object.isNull("latitude") ? "" : object.getString("latitude"));
			values.put("longitude", object.isNull("longitude") ? "" : object.getString("longitude"));
			// Status 1 marks the coordinates as matching the server. updateLocation can set 0 to
			// mark local changes.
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
	 * Overwrites the coordinates and the status of every row with this server location id. name is
	 * only used in the log message.
	 */
	public boolean updateLocation(int locationId, String name, String latitude, String longitude, int status){

		try {

			ContentValues values = new ContentValues();

			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("status", status);

			String whereClause = "location_id" + " = " + locationId;

			ourDatabase.update("locations", values, whereClause, null);

			Log.d("FIBR", "Location " + name + "(Location Id: " + locationId + ") coordinates updated with: " + latitude + ", " + longitude);

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return false;

	}
	
	/**
	 * Returns every location in no set order.
	 */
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
	 * Locations whose status is 0, meaning their coordinates were changed through updateLocation
	 * and not yet confirmed.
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
	 * Matches names containing key anywhere. SQLite's LIKE ignores case for ASCII letters, and a %
	 * or _ inside key acts as a wildcard.
	 */
	public ArrayList<Location> getFilteredLocations(String key){

		ArrayList<Location> locations = new ArrayList<Location>();

		try {

			String whereClause = "name LIKE ?";

			// The pattern is bound as an argument, so quotes in key cannot end the SQL string.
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
	 * Returns only the names, with the same matching rules as getFilteredLocations.
	 */
	public ArrayList<String> getLocations(String key){

		ArrayList<String> locationNames = new ArrayList<String>();

		try {

			String whereClause = "name LIKE ?";

			// The eighth argument is the row limit, and null means no limit.
			Cursor cursor = ourDatabase.query("locations", null, whereClause, new String[]{"%" + key + "%"}, null, null, null, null);

			while (cursor.moveToNext()){

				locationNames.add(cursor.getString(cursor.getColumnIndex("name")));

			}

		} catch (Exception e) {

			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);

		}

		return locationNames;

	}
	
	/**
	 * Looked up by server location id. Returns null when nothing matches.
	 */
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
	 * Exact name match, first row only. Returns null when nothing matches.
	 */
	public Location getLocation(String location){

		Location newLocation = null;

		try {

			String query = "name = ?";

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

		// Inserts each region inside one nested transaction, with no duplicate check.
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
	/**
	 * Stores the server id in region_id and the name.
	 */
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

	/**
	 * Returns every region in no set order.
	 */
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
	 * Looked up by server region id. Returns null when nothing matches.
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

		// Inserts the server crops and then one "Other" crop inside the same transaction.
		try {

			ourDatabase.query("crops", null, null, null, null, null, null);

			ourDatabase.beginTransaction();

			for (int i = 0; i < crops.length(); i++){

				insertCrop(crops.getJSONObject(i));

			}

			// The "Other" row is added on every call, so each repeated save adds one more.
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

	/**
	 * Stores the server id in crop_id and the name.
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
	 * Adds the fixed "Other" crop that saveCrops appends after the server list.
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
	 * Returns every crop, the "Other" row included.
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
	 * Looked up by crop_id, so 999999999 finds the "Other" row. Returns null when nothing matches.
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
	 * Inserts each clerk level inside one nested transaction, with no duplicate check.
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
	 * Stores the server id, the name and the description.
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

	/**
	 * Returns every level in no set order.
	 */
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
	 * Looked up by server level id. Returns null when nothing matches.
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
	 * Inserts each status inside one nested transaction, with no duplicate check.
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
	 * Stores the server id in the status table's primary_crop column, which is the column that
	 * STATUS_ID names.
	 */
	public boolean insertStatus(JSONObject status) {
		try {
			ContentValues values = new ContentValues();
			// getStatuses and getStatus read the id back from this same literal.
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

	/**
	 * Returns every status, reading the id from the primary_crop column.
	 */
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

	/**
	 * Looked up by the server id held in primary_crop. Returns null when nothing matches.
	 */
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
	 * Inserts one attendance row and returns its id, or -1. The ids arrive as text and are stored
	 * as text, while time_stamp comes from the column default.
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
			// These log calls fail on a null message, so the name, both ids and the source must be
			// non-null before the insert is reached. Their columns are NOT NULL as well.
			Log.d("Farmer name", farmer_name);
			Log.d("server id", farmer_server_id);
			Log.d("local id", farmer_local_id);
			Log.d("source ", attendance_source);
			Log.d("FIBR",
					"*****************************************************************");
			// workshop_id and workshop_name are stored here, but the two workshop readers below
			// take those values from preferences instead of these columns.
			long rowId = ourDatabase.insertOrThrow("workshop_attendance",
					null, values);
			// Runs one more query through getWorkshopAttendanceCount just for the log message.
			Log.d("FIBR", "Workshop attendance registered for. COUNT "
					+ getWorkshopAttendanceCount());

			return rowId;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return -1;
		}
	}

	/**
	 * Counts every attendance row. It fetches the helper's database again before querying.
	 */
	public int getWorkshopAttendanceCount() {
		try {
			// getWritableDatabase returns the helper's open database and reopens it if it was
			// closed. If open() was never called, ourHandler is null and the catch returns 0.
			ourDatabase = ourHandler.getWritableDatabase();

			// open() builds a new helper and replaces both fields.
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

	/**
	 * 1 is the gender id this code treats as male.
	 */
	public int getWorkshopAttendanceMaleCount() {
		return getWorkshopAttendanceGenderCount(1);
	}

	/**
	 * 2 is the gender id this code treats as female.
	 */
	public int getWorkshopAttendanceFemaleCount() {
		return getWorkshopAttendanceGenderCount(2);
	}

	/**
	 * Attendance rows of farmers on the device with the gender (1 male, 2 female). Farmers are
	 * matched by name, as getFarmerImage does: a farmer registered at the workshop has no id yet.
	 */
	private int getWorkshopAttendanceGenderCount(int genderId) {
		try {
			ourDatabase = ourHandler.getWritableDatabase();
			// Each attendance row is counted once, however many farmers share its name. A name
			// shared by a male and a female farmer is counted in both totals, and a name that
			// matches no farmer is counted in neither.
			Cursor c = ourDatabase.query("workshop_attendance", null,
					"workshop_farmer_name IN (SELECT name FROM farmers WHERE gender_id = ?)",
					new String[] { String.valueOf(genderId) }, null, null, null);
			int count = c.getCount();
			c.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			StaticUtils.saveErrorLogs(e);
			return 0;
		}
	}

	/**
	 * Returns every attendance row. The workshop id and name come from the default preferences for
	 * all rows, with "na" when they are not set, not from the row's own columns.
	 */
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

				// Every row gets the same preference values, so rows stored for different
				// workshops show the current one.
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
	 * Deletes every attendance row. Returns the number of rows removed, or -1 on error.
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
	 * Returns the attendance rows of one server farmer, with the workshop fields taken from
	 * preferences as in getWorkshopFarmers.
	 */
	public ArrayList<WorkshopAttendance> getWorkshopFarmer(int farmer_id) {
		ArrayList<WorkshopAttendance> workshopFarmers = new ArrayList<WorkshopAttendance>();
		try {
			WorkshopAttendance workshopAttendance;

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// The column is TEXT, so SQLite compares the number as text: 25 matches the stored
			// "25" but not "025".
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
	 * Same matching as getLocations(String).
	 */
	public ArrayList<String> getFilteredLocationNames(String name) {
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
	 * Returns the server location id of the first location with exactly this name. Returns 0 when
	 * nothing matches or on error.
	 */
	public int getLocationId(String name) {

		try {
			String where = "name = ? ";

			Cursor c = ourDatabase.query("locations", null, where,
					new String[] { String.valueOf(name) }, null, null, null);
			Log.d("Locations Count", String.valueOf(c.getCount()));

			// When a row is found, the id is returned right away and the two lines after the if
			// are skipped.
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
	 * Builds the attendance list for upload. Only location, server id, time stamp, source, local
	 * id and workshop id are filled in.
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

				// The workshop id comes from preferences for every row, with "0" when it is not
				// set.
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
	 * Deletes every farmer that belongs to another server clerk id and then clears the stored
	 * workshop preferences. Their loans and repayments are not deleted.
	 */
	public void deleteNonPCFarmers(int pc_id) {
		String where = "purchasing_clerk_id <> "
				+ pc_id;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();

		try {
			// A failed delete goes to the catch, so the preference keys are then left in place.
			long deleted = ourDatabase.delete("farmers", where, null);
			Log.e("Delete", "Delete " + deleted);
			// These four keys are removed together, and apply() writes them asynchronously.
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
	 * Skips languages whose id is already stored, so saving the same list again adds no
	 * duplicates, unlike the other save methods.
	 */
	public boolean saveLanguage(JSONArray language_array) {
		try {
			ourDatabase.query("languages", null, null, null, null, null,
					null);
			ourDatabase.beginTransaction();
			for (int i = 0; i < language_array.length(); i++) {
				// Each element must have an integer "id". If it does not, getInt throws and the
				// catch returns false.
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
	 * Returns true when a row with this server language id exists. Returns false when none does or
	 * on error.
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
	 * Maps one server language. The messaging, mis and weather values must be integers.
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
	 * Maps each language name to its server id. The map does not keep the ORDER BY order, and when
	 * two rows share a name the later one wins.
	 */
	public HashMap<String, Integer> getLanguges() {
		HashMap<String, Integer> languages = new HashMap<String,Integer>();
		try {

			String order_by = " language_name ASC";
			// " 1 " is a where clause that is always true, so every row is read.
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
		
		// An empty table or a failed query both give a single "English" entry with id 1.
		if(languages.size() == 0){
			languages.put("English", 1);
		}
		return languages;
	}
	

	/**
	 * Opens a named database file and builds or upgrades its schema. As a non-static inner class
	 * it calls the enclosing instance's createDatabases.
	 */
	private class DbHandler extends SQLiteOpenHelper {

		/**
		 * The factory argument is ignored.
		 */
		public DbHandler(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			// Passing null uses the default cursor factory.
			super(context, name, null, version);
		}

		/**
		 * Called by SQLiteOpenHelper only for a file that has no schema version yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createDatabases(db);
		}

		/**
		 * Only the branch equal to newVersion runs, and oldVersion is never read. With
		 * DATABASE_VERSION at 4, upgrading a version 1 or version 2 file runs just the version 4
		 * statements.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the attendance table and loses its rows, then recreates it with the same
			// columns that createDatabases uses.
			if(newVersion == 2){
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
				// ADD COLUMN throws when farmers already has language, and this branch does not
				// catch it.
				db.execSQL("ALTER TABLE " + "farmers ADD COLUMN " + "language TEXT");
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
				// The try lets files that already have the language column, such as ones created
				// by createDatabases, go on to create the languages table.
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
