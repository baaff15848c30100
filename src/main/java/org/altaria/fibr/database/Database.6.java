package org.altaria.fibr.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import org.altaria.fibr.model.Farmer;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.StaticUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access for the "loans" and "repayments" tables through ourDatabase. Every method catches
 * its own exceptions and reports failure as null, false, 0 or -1 instead of throwing.
 */
public class Database {

    private SQLiteDatabase ourDatabase;

    public Loan getLocalLoan(int loanId) {
        try {
            // Matches the local row id. Rows with loan_state_id 7 or is_deleted set are treated as
            // absent, so this returns null for them as well as for unknown ids and on any error.
            String condition = "id = " + loanId + " AND loan_state_id != 7 AND is_deleted = 0";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Every column read below must exist in the table. A missing column makes the
                // lookup fail and return null.
                Loan loan = new Loan();

                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                // Amounts are read as text and parsed. A null or non-numeric value makes
                // parseDouble throw, and the whole lookup then returns null.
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

    public Loan getServerLoan(int loanId) {
        try {
            // Same filter as getLocalLoan, but keyed on server_loan_id. If several rows share that
            // id, only the first row of an unordered query is returned.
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
        try {
            // In SQL, NULL != '' is not true, so rows whose voice_signature_2 is NULL are excluded
            // along with empty ones. Only loans in state 2 for this clerk are considered.
            String condition = "is_deleted = 0 AND purchasing_clerk_id = " + purchasingClerkId + " AND loan_state_id = 2 AND voice_signature_2 != ''";
            // Descending order puts the latest payment_date first. SQLite sorts NULLs lowest, so
            // they land last here. Text dates sort chronologically only if their format sorts
            // lexically.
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
        try {
            String condition = "is_deleted = 0 AND purchasing_clerk_id = " + purchasingClerkId + " AND loan_state_id = 2 AND voice_signature_2 != ''";
            // Ascending order returns the earliest payment_date. A row with a NULL payment_date
            // sorts first and makes this return null.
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
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // Matches every row of this local farmer with that exact created_at text. The result
            // is true even when no row matched, because the update count is ignored.
            String condition = "local_farmer_id = " + localFarmerId + " AND created_at = ?";
            // String.valueOf on a null createdAtServer yields the text "null". That matches only
            // rows whose created_at holds that literal text.
            ourDatabase.update("loans", loanData, condition, new String[]{String.valueOf(createdAtServer)});

            Log.d("FIBR", "Created At: " + createdAtServer + " and Generated Id: " + generatedId + " updated");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return false;
    }

    public boolean updateLoanByLocalFarmer(String generatedId, String deviceId, int status, int generatedIdStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // Keyed on generated_id itself, so generated_id is rewritten with the same value. Only
            // device_id, status and generated_id_status change, on every row carrying that id.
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
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // Same as the local-farmer variant, but rows are selected by server_farmer_id plus
            // created_at.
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

    public boolean updateLoanByServerFarmer(String generatedId, String deviceId, int status, int generatedIdStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("generated_id", generatedId);
            loanData.put("device_id", deviceId);
            loanData.put("status", status);
            loanData.put("generated_id_status", generatedIdStatus);

            // Identical update to the generated_id overload of updateLoanByLocalFarmer. No farmer
            // column takes part in the match.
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

    public boolean updateLoanSecondVoiceSignature(int serverLoanId, String voiceSignature2, String createdAtServer, String grantDate, int loanStateId, int status) {
        try {
            ContentValues loanData = new ContentValues();

            // Setting voice_signature_2 to a non-empty value with loan_state_id 2 is what makes a
            // loan visible to the getLastDueDateOfPayment queries.
            loanData.put("voice_signature_2", voiceSignature2);
            loanData.put("grant_date", grantDate);
            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            // Requires both the server loan id and the exact created_at text to match.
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

    public boolean updateServerLoanId(int localLoanId, int serverLoanId) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("server_loan_id", serverLoanId);

            // Selects by local row id only, so the server id is attached to exactly that row.
            String condition = "id = " + localLoanId;
            ourDatabase.update("loans", loanData, condition, null);

            Log.d("FIBR", "Server Loan Id: " + serverLoanId + " id updated");

            // Runs only after the loans update did not throw. Its return value is ignored, so this
            // method reports true regardless of that call's outcome.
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
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            // Both ids must match. Rows whose server_loan_id differs from the given value are left
            // unchanged.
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

    public boolean updateLocalLoanPaymentStatus(int localLoanId, int paymentStatus) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("payment_status", paymentStatus);

            // Keyed on the local row id. updateServerLoanPaymentStatus does the same by
            // server_loan_id, and that can touch several rows.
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

    public boolean updateLoanLocalFarmerId(Farmer farmer) {
        try {

            ContentValues loanData = new ContentValues();

            loanData.put("local_farmer_id", farmer.getId());

            // Every loan of this server farmer receives the farmer's local id. The Farmer getters
            // are read before the update runs.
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

    public boolean updateLoanServerFarmerId(int localFarmerId, int serverFarmerId) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("server_farmer_id", serverFarmerId);

            // Every loan of this local farmer receives the server farmer id. This is the reverse
            // mapping of updateLoanLocalFarmerId.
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

    public boolean updateLoanDeletedStatus(int localLoanId, int serverLoanId, int status, int loanStatusId, int isDeleted) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("status", status);
            loanData.put("loan_status_id", loanStatusId);
            // Rows left with is_deleted 1 and status 0 are what getUnSyncedDeletedLoansCount
            // counts. Such rows are skipped by getLocalLoan and getServerLoan.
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

    public boolean updateLoanStateId(int serverLoanId, int loanStateId, int status) {
        try {
            ContentValues loanData = new ContentValues();

            loanData.put("loan_state_id", loanStateId);
            loanData.put("status", status);

            // Applies to every row with this server_loan_id, unlike updateLoansLoanStatus, which
            // also requires the local id.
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
        try {
            // Status 0 marks unsynced loans. Deleted rows are counted separately, so the two
            // counts never overlap.
            String condition = "status = 0 AND is_deleted = 0";
            Cursor cursor = ourDatabase.query("loans", null, condition, null, null, null, null);
            // The full row set is fetched just to count it. Returns 0 both when nothing matches
            // and on error.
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
        try {
            // This removes the row outright, whereas updateLoanDeletedStatus only flags it. True
            // is returned even if no row had that id.
            String condition = "id = " + localLoanId;
            int noRowsDeleted = ourDatabase.delete("loans", condition, null);

            Log.d("FIBR", noRowsDeleted + " rows deleted from Loans Table");

            return true;
        } catch (Exception e) {
            // Errors here are printed only and not passed to StaticUtils.saveErrorLogs.
            e.printStackTrace();
        }
        return false;
    }


    public boolean saveRepayments(JSONArray repayments) {
        boolean result = false;
        try {
            ourDatabase.query("repayments", null, null, null, null, null, null);
            // Start transaction
            ourDatabase.beginTransaction();

            // An empty array still opens and commits a transaction and returns true.
            // insertRepayment catches its own errors, so a bad record is skipped: the other
            // inserts still commit and the result stays true.
            for (int x = 0; x < repayments.length(); x++) {
                insertRepayment(repayments.getJSONObject(x));
            }

            // Make the changes
            ourDatabase.setTransactionSuccessful();

            // End transaction
            ourDatabase.endTransaction();

            // Reached only after the transaction has been ended.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return result;
    }

    //Insert Repayment received from the server
    public boolean insertRepayment(JSONObject repayment) {
        try {
            ContentValues repaymentData = new ContentValues();

            // repayment_id holds the server's id. Server-sourced rows carry 0 for the local farmer
            // and local loan ids.
            repaymentData.put("repayment_id", repayment.getInt("id"));
            repaymentData.put("local_farmer_id", 0);
            repaymentData.put("server_farmer_id", repayment.getInt("farmer_id"));
            repaymentData.put("local_loan_id", 0);
            repaymentData.put("server_loan_id", repayment.getInt("loan_id"));
            repaymentData.put("amount", repayment.getString("amount"));
            repaymentData.put("created_at", repayment.getString("created_at"));
            // JSONObject.isNull is true for both a missing key and a JSON null. Absent fields
            // therefore default to paytime_status_id 1, an empty paytime_id and is_kind 0, while
            // getInt and getString are used only on present values.
            repaymentData.put("paytime_status_id", (repayment.isNull("paytime_status_id")) ? 1 : repayment.getInt("paytime_status_id"));
            repaymentData.put("paytime_id", (repayment.isNull("paytime_id")) ? "" : repayment.getString("paytime_id"));

            // The JSON boolean is stored as 1 or 0.
            repaymentData.put("is_kind", (repayment.isNull("is_kind")) ? 0 : ((repayment.getBoolean("is_kind")) ? 1 : 0));

            // Derived from the same created_at string that is stored above.
            repaymentData.put("time_in_milliseconds", StaticUtils.getDateTimeInMilliSeconds(repayment.getString("created_at")));

            // Rows received from the server are always written with status 1. The local overload
            // takes status from the caller.
            repaymentData.put("status", 1);

            // insertOrThrow raises on a failed insert. The catch turns that into false, so one bad
            // record does not abort saveRepayments.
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
    public long insertRepayment(int localFarmerId, int serverFarmerId, int localLoanId, int serverLoanId, boolean isKind, int kind, double amount, String createdAtServer, int paytimeStatusId, String paytimeId, int status) {
        try {
            ContentValues repaymentData = new ContentValues();

            repaymentData.put("local_farmer_id", localFarmerId);
            repaymentData.put("server_farmer_id", serverFarmerId);
            repaymentData.put("local_loan_id", localLoanId);
            repaymentData.put("server_loan_id", serverLoanId);
            // Here amount is put as a double, while the server overload puts the JSON string. The
            // column's affinity decides the stored type.
            repaymentData.put("amount", amount);
            repaymentData.put("created_at", createdAtServer);
            repaymentData.put("time_in_milliseconds", StaticUtils.getDateTimeInMilliSeconds(createdAtServer));
            repaymentData.put("paytime_status_id", paytimeStatusId);
            repaymentData.put("paytime_id", paytimeId);
            // is_kind is taken from kind.
            repaymentData.put("is_kind", kind);
            repaymentData.put("status", status);

            // Returns the new row id. insertOrThrow never returns -1 itself, so -1 comes only from
            // the catch below.
            long repaymentId = ourDatabase.insertOrThrow("repayments", null, repaymentData);

            Log.d("FIBR", "Repayment with Id : " + repaymentId + " saved");

            return repaymentId;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }

        return -1;

    }

}
