package org.altaria.fibr.database;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import org.altaria.fibr.model.Loan;
import org.altaria.fibr.utility.StaticUtils;

/**
 * Reads rows of the loans table into Loan objects. Each getter builds a new list per call and maps
 * the same columns in the same way.
 */
public class Database {

  /**
   * This must refer to an open database before any getter runs. If it is null, the query throws
   * and every getter returns an empty list.
   */
  private SQLiteDatabase ourDatabase;


  // Loans queries
  public ArrayList<Loan> getLoans(String whereClause) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      // A null column array selects every column, which is what lets each getColumnIndex lookup
      // below find its column. If a named column is missing from loans, getColumnIndex returns -1,
      // the getter fails, and the method falls into the catch.
      String[] columns = null;

      // The caller's clause is used as written, with no bound arguments. A null clause returns
      // every row, including soft-deleted ones.
      Cursor c = ourDatabase.query("loans",
          columns, whereClause, null, null, null, null);

      Loan loan;

      // This logs the cursor's row count before mapping. The second log below runs only when every
      // row mapped without an exception.
      Log.d("Loans Count", "" + c.getCount());

      while (c.moveToNext()) {
        loan = new Loan();
        loan.setId(c.getInt(c.getColumnIndex("id")));
        // server_loan_id feeds setLoanId, while the local row key id feeds setId.
        loan.setLoanId(c.getInt(c.getColumnIndex("server_loan_id")));
        loan.setLocalFarmerId(c.getInt(c.getColumnIndex("local_farmer_id")));
        loan.setServerFarmerId(c.getInt(c.getColumnIndex("server_farmer_id")));
        loan.setPurchasingClerkId(c.getInt(c.getColumnIndex("purchasing_clerk_id")));
        loan.setLoanTypeId(c.getInt(c.getColumnIndex("loan_type_id")));
        // getString returns null for a NULL column, and parseDouble then throws. A NULL or
        // non-numeric principal, cummulative_interest or amount_requested ends the whole read. The
        // caller gets only the loans built before that row.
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
   * Matches on generated_id only, so soft-deleted rows are included. More than one row can come
   * back if the value is not unique.
   */
  public ArrayList<Loan> getLoansWithGeneratedId(String generatedId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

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
   * Narrowest filter here: the row must not be soft-deleted, must belong to the clerk, must have
   * loan_state_id 2, and must have a second voice signature.
   */
  public ArrayList<Loan> getLoans(int purchasingClerkId) {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;

      // A NULL voice_signature_2 also fails the != '' test, since any comparison with NULL is not
      // true in SQL. Only rows with a non-empty second signature are returned. The clerk id is an
      // int, so joining it into the clause always yields a plain numeric literal.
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
   * Returns rows with status 0. Soft-deleted rows are left out even when their status is 0.
   */
  public ArrayList<Loan> getUnSyncedLoans() {
    ArrayList<Loan> loans = new ArrayList<>();
    try {
      String[] columns = null;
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
   * Unlike getUnSyncedLoans, this does not filter on is_deleted, so soft-deleted loans for the
   * farmer are included.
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
   * Matches only on server_farmer_id and keeps soft-deleted rows. Loans whose row holds a
   * different server_farmer_id value are not found here, even if they share the farmer's local id.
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

}
