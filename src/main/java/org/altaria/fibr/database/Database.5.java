package org.altaria.fibr.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Reads rows from the "loans" table into Loan objects. All six methods map the same columns the
 * same way, so renaming or adding a column means changing every row mapping here.
 */
public class Database {

    /**
     * Must be open before any method here runs. If it is null or closed, query throws, the catch
     * logs it, and the caller gets the list it passed in, or null from the single-loan methods.
     */
    private SQLiteDatabase ourDatabase;

    /**
     * Appends matching loans to the caller's list and returns that same list object. where goes to
     * SQLite as given, with no bound arguments, so it must be a complete clause with its values
     * already written in. A null where matches every row. Which farmer and which payment state are
     * selected comes only from where.
     */
    public ArrayList<Loan> getUnPaidLoansByLocalFarmerId(ArrayList<Loan> loans, String where) {
        // Where clause is used to extract farmer
        try {
            // Highest id first, so the most recently inserted rows come first in the appended
            // block.
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // When no row matches, the last entry of the caller's list is removed. loans must
            // therefore be non-null and non-empty here. On an empty list remove(-1) throws
            // IndexOutOfBoundsException, the catch logs it, and the list comes back unchanged.
            if (cursor.getCount() == 0){
                loans.remove(loans.size() - 1);
            }

            // Rows are added after whatever the list already holds, so calling twice with the same
            // list and clause adds every loan twice.
            while (cursor.moveToNext()) {
                Loan loan = new Loan();
                loan.setId(cursor.getInt(cursor.getColumnIndex("id")));
                loan.setLoanId(cursor.getInt(cursor.getColumnIndex("server_loan_id")));
                loan.setLocalFarmerId(cursor.getInt(cursor.getColumnIndex("local_farmer_id")));
                loan.setServerFarmerId(cursor.getInt(cursor.getColumnIndex("server_farmer_id")));
                loan.setPurchasingClerkId(cursor.getInt(cursor.getColumnIndex("purchasing_clerk_id")));
                loan.setLoanTypeId(cursor.getInt(cursor.getColumnIndex("loan_type_id")));
                // The three amounts are read as text and parsed. A NULL column makes parseDouble
                // throw NullPointerException, and a non-numeric value throws
                // NumberFormatException. Either one ends the loop, and loans already added stay in
                // the list.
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
            // Failures are not rethrown. They are printed and passed to StaticUtils.saveErrorLogs,
            // and the method still returns the list as filled up to the failing row.
            e.printStackTrace();
            StaticUtils.saveErrorLogs(e);
        }
        return loans;
    }

    /**
     * Same steps as getUnPaidLoansByLocalFarmerId. The body does nothing with server ids itself;
     * the farmer column matched is set only by where.
     */
    public ArrayList<Loan> getUnPaidLoansByServerFarmerId(ArrayList<Loan> loans, String where) {
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // Same rule as above: loans must hold at least one entry when no row matches.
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
     * Like getUnPaidLoansByLocalFarmerId, but loans may be null. In that case results go into a
     * new list, which is returned instead, and nothing is removed when no row matches.
     */
    public ArrayList<Loan> getPaidLoansByLocalFarmerId(ArrayList<Loan> loans, String where) {
        // Filled only when loans is null; otherwise it stays empty and is dropped.
        ArrayList<Loan> boxedLoans = new ArrayList<Loan>();
        // Where clause is used to extract farmer
        try {
            String orderBy = "id DESC";
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, orderBy);
            Log.d("Loans Count", cursor.getCount()+"");
            // The last entry is removed on zero rows only when the caller passed a list, and that
            // list must then be non-empty.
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
                // Each row goes to exactly one list, chosen by whether loans was passed.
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
        // When loans is null, the new list is returned even after a failure, partly filled or
        // empty. So this method never returns null.
        if (loans != null) {
            return loans;
        }
        return boxedLoans;
    }

    /**
     * Same as getPaidLoansByLocalFarmerId, including the null handling for loans. The farmer
     * column matched is set only by where.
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
     * Returns the first matching loan, or null when nothing matches or any step throws. No order
     * is given, so when several rows match, which one comes first is left to SQLite.
     */
    public Loan getUnPaidLoanByLocalFarmerId(String where) {
        Loan loan = null;
        try{
            Cursor cursor = ourDatabase.query("loans", null, where, null,
                    null, null, null);
            // Checked before reading because moveToFirst on an empty cursor leaves it before the
            // first row, where getInt throws.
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
                // The cursor is closed on both normal return paths; on an exception the method
                // returns null through the catch.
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
     * Same as getUnPaidLoanByLocalFarmerId. The farmer column matched comes only from where.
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

}
