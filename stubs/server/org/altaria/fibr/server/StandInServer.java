// Stand-in for the app's server (not available): a small HTTP server on 127.0.0.1 for tests and local runs. It keeps its data in memory, loaded from a seed file (stubs/server/seed.json), and answers every call from that data and what the app uploads.
package org.altaria.fibr.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Calls, under http://127.0.0.1:PORT/api/ (bodies and answers are JSON):
 * <pre>
 * POST login/phone       {phone, gcm_reg_id}  -> {success, id, pin_set} | {success:false, message}
 * POST login/pin/set     {id, pin}            -> {success, clerk:{profile}} | {success:false, message}
 * POST login/pin/verify  {id, pin}            -> {success, clerk:{profile}} | {success:false, message}
 * GET  data/ID           the clerk's data: {purchasing_clerks:[{..., farmers:[{..., loans:[{..., loan_repayments:[...]}]}]}],
 *                        constants, input_categories (with products), loan_types, period_types, loan_status,
 *                        locations, regions, crops, pc_levels, status, languages}
 * POST sync/ID           {farmers, updated_farmers, loans, repayments, workshop_attendance, locations}
 *                        -> {success, farmers:[{local_id,id}], loans:[{local_id,id}], repayments:[{local_id,id}], workshop_attendance:n, locations:n}
 *                        (a farmer's profile_image and id_image and a loan's voice_signature_1/2 are the files in base64;
 *                        a new input loan's quantity leaves the input's stock)
 * GET  files/NAME        a file it keeps, under the name the app gives it: profile_image_ID.jpg, id_image_ID.jpg,
 *                        voice_signature_1_ID., voice_signature_2_ID.
 * GET  workshops/ID      [{id, date, start_time, location:{id,name}}]
 * POST errors            {pc_id, device_id, log} -> {success, id}
 * POST paytime/charge    {pc_id, amount, phone, network, repayment_ids} -> {success, paytime_id, paytime_status_id}
 *                        (a charge is only recorded: it stays initiated, status 4, never paid)
 * </pre>
 */
public class StandInServer {

    /** Paytime status of a charge that was asked for and not paid (the app lists 5 as paid). */
    static final int PAYTIME_INITIATED = 4;

    private final HttpServer http;
    /**
     * All records live in this one JSON object. handle's answer and the helpers read and change it
     * in place, and list reads it, so every access happens while holding this server's monitor.
     */
    private final JSONObject data;

    private StandInServer(JSONObject data) throws IOException {
        this.data = data;
        // Creates the lists that sync and the logging calls append to, so add can put into them
        // even when the seed file has none. The lookup lists that clerkData copies out are not
        // created here and must come from the seed.
        for (String name : new String[]{"farmers", "loans", "repayments", "workshop_attendance", "error_logs", "paytime_charges"}) {
            if (!data.has(name)) put(data, name, new JSONArray());
        }
        // Uploaded files are kept here as base64 strings keyed by file name, and GET files/NAME
        // decodes them back to bytes.
        if (!data.has("files")) put(data, "files", new JSONObject());
        // Port 0 lets the system choose a free port, which baseUrl reads back. Binding to the
        // loopback address keeps the server reachable only from the same machine.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts on a free port with the data of the seed file. */
    public static StandInServer start(File seed) throws IOException {
        try {
            // The seed is read as UTF-8 and parsed whole, and a malformed seed surfaces as an
            // IOException wrapping the JSONException.
            return new StandInServer(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The base URL the app's server_url setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    /** A copy of one of its lists (e.g. "farmers", "error_logs", "paytime_charges"). */
    public synchronized JSONArray list(String name) {
        try {
            // Round-tripping through text makes a deep copy, so callers cannot change the server's
            // records. A missing or non-array name gives an empty array instead of an error.
            return new JSONArray(data.getJSONArray(name).toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void stop() {
        // With a delay of 0 it stops at once, without waiting for exchanges still in progress.
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        // Without an argument the seed path is taken relative to the working directory.
        StandInServer server = start(new File(args.length > 0 ? args[0] : "stubs/server/seed.json"));
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Strips the /api/ prefix and splits on '/'. For example, /api/login/pin/set gives [login,
        // pin, set] and /api/data/7 gives [data, 7].
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Object answer;
        try {
            // The body is read for every method, GET included, and an empty body becomes an empty
            // object.
            JSONObject body = readBody(exchange.getRequestBody());
            // Only the lookup and change of data is under the lock; reading the body and writing
            // the reply happen outside it.
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, body);
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        // There are three kinds of answer. A byte array (a stored file) is sent raw as
        // octet-stream, null becomes the Bad request JSON, and anything else is sent as its JSON
        // text.
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : (answer == null ? "{\"success\":false,\"message\":\"Bad request\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        // The status is 400 only for null, so answers that report success:false, such as an
        // unknown phone, still go out as 200.
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String method, String[] path, JSONObject body) throws JSONException {
        // Builds the switch key from the method and up to three path parts, leaving out a numeric
        // second part. For example, POST sync/12 gives "POST sync", GET data/7 gives "GET data"
        // and GET files/x.jpg gives "GET files/x.jpg".
        String call = method + " " + path[0] + (path.length > 1 && !path[1].matches("\\d+") ? "/" + path[1] : "")
                + (path.length > 2 ? "/" + path[2] : "");
        // The id comes from the last part only when that part is all digits, otherwise it is 0. A
        // digit string too long for an int throws here, and the call answers 400.
        int id = path[path.length - 1].matches("\\d+") ? Integer.parseInt(path[path.length - 1]) : 0;
        // Stored files are served before the switch. An unknown file name has no case of its own,
        // so it reaches default and answers 400.
        if (call.startsWith("GET files/") && data.getJSONObject("files").has(path[1])) {
            return Base64.getDecoder().decode(data.getJSONObject("files").getString(path[1]));
        }
        switch (call) {
            case "POST login/phone": {
                // The phone is trimmed before matching, and find compares string forms, so the
                // seed's phone must be written exactly the same way.
                JSONObject clerk = find("clerks", "phone", body.optString("phone").trim());
                if (clerk == null) return failure("Unknown phone number");
                // The registration id is written onto the stored clerk record, so it stays for
                // later calls; the pin calls strip it from the profile they answer.
                clerk.put("gcm_reg_id", body.optString("gcm_reg_id"));
                return new JSONObject().put("success", true).put("id", clerk.getInt("id"))
                        .put("pin_set", !clerk.optString("pin").isEmpty());
            }
            case "POST login/pin/set":
            case "POST login/pin/verify": {
                JSONObject clerk = find("clerks", "id", body.optInt("id"));
                if (clerk == null) return failure("Unknown user");
                // Setting fails when a PIN already exists, so a PIN can be set only once; a
                // missing pin in the body throws and answers 400. Verify compares the stored and
                // sent strings exactly.
                if (call.endsWith("set")) {
                    if (!clerk.optString("pin").isEmpty()) return failure("A PIN is already set");
                    clerk.put("pin", body.getString("pin"));
                } else if (!clerk.optString("pin").equals(body.optString("pin"))) {
                    return failure("Incorrect PIN. Please try again");
                }
                // The manager is looked up among the clerks themselves by district_manager_id, and
                // when none matches, the profile carries an empty district_manager name.
                JSONObject manager = find("clerks", "id", clerk.optInt("district_manager_id"));
                // The profile is a copy, so removing pin and gcm_reg_id does not touch the stored
                // clerk.
                JSONObject profile = new JSONObject(clerk.toString());
                profile.remove("pin");
                profile.remove("gcm_reg_id");
                profile.put("district_manager", manager == null ? "" : manager.getString("name"));
                return new JSONObject().put("success", true).put("clerk", profile);
            }
            case "GET data":
                return clerkData(id);
            case "POST sync":
                return sync(id, body);
            case "GET workshops": {
                JSONArray workshops = new JSONArray();
                // Answers the stored workshop records themselves. A workshop without
                // purchasing_clerk_id makes getInt throw, and the call answers 400.
                for (JSONObject w : each("workshops")) {
                    if (w.getInt("purchasing_clerk_id") == id) workshops.put(w);
                }
                return workshops;
            }
            case "POST errors":
                // The whole request body becomes the log record and is given the next id.
                return new JSONObject().put("success", true).put("id", add("error_logs", body).getInt("id"));
            case "POST paytime/charge": {
                JSONObject charge = add("paytime_charges", body);
                // The paytime id is "PT" plus the charge's record id, so the third charge stored
                // gets PT3.
                String paytimeId = "PT" + charge.getInt("id");
                charge.put("paytime_id", paytimeId).put("paytime_status_id", PAYTIME_INITIATED);
                // repayment_ids is a comma-separated string. Each matching repayment gets the
                // charge's paytime id and status 4; ids that match no repayment are skipped, and a
                // non-numeric one throws and answers 400.
                for (String repaymentId : body.getString("repayment_ids").split(",")) {
                    JSONObject repayment = find("repayments", "id", Integer.parseInt(repaymentId.trim()));
                    if (repayment != null) {
                        repayment.put("paytime_id", paytimeId).put("paytime_status_id", PAYTIME_INITIATED);
                    }
                }
                return new JSONObject().put("success", true).put("paytime_id", paytimeId)
                        .put("paytime_status_id", charge.getInt("paytime_status_id"));
            }
            default:
                return null;
        }
    }

    /** The clerk (or, for a district manager, the clerks under him) with farmers, loans and repayments, and the lookup lists. */
    private JSONObject clerkData(int pcId) throws JSONException {
        JSONArray clerks = new JSONArray();
        for (JSONObject c : each("clerks")) {
            // A clerk is included when it is a purchasing clerk and either has the asked id or has
            // it as district_manager_id. Asking with a manager's id therefore returns every
            // purchasing clerk under that manager, plus the manager if it is also marked as a
            // purchasing clerk.
            if (!c.optBoolean("is_purchasing_clerk") || (c.getInt("id") != pcId && c.optInt("district_manager_id") != pcId)) continue;
            // Only these four fields of the clerk are sent, so pin and gcm_reg_id are left out. A
            // clerk without district_manager_id makes getInt throw, and the call answers 400.
            JSONObject clerk = new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("phone", c.getString("phone")).put("district_manager_id", c.getInt("district_manager_id"));
            JSONArray farmers = new JSONArray();
            for (JSONObject f : each("farmers")) {
                if (f.getInt("purchasing_clerk_id") != c.getInt("id")) continue;
                JSONObject farmer = new JSONObject(f.toString());
                JSONArray loans = new JSONArray();
                for (JSONObject l : each("loans")) {
                    if (l.getInt("farmer_id") != f.getInt("id")) continue;
                    JSONArray repayments = new JSONArray();
                    double paid = 0;
                    for (JSONObject r : each("repayments")) {
                        if (r.getInt("loan_id") != l.getInt("id")) continue;
                        repayments.put(r);
                        paid += r.getDouble("amount");
                    }
                    // paid in full once the repayments cover principal and interest (to the pesewa)
                    if (Math.round(paid * 100) >= Math.round((l.getDouble("principal") + l.getDouble("cummulative_interest")) * 100)) {
                        // The status is written into the stored loan, so later data calls see it
                        // too. This method only ever sets it to 1; a later sync of the loan
                        // overwrites it with the uploaded value.
                        l.put("payment_status", 1);
                    }
                    // The loan is copied after the status update, so the answer carries the
                    // status, and loan_repayments is added to the copy only.
                    loans.put(new JSONObject(l.toString()).put("loan_repayments", repayments));
                }
                farmers.put(farmer.put("loans", loans));
            }
            clerks.put(clerk.put("farmers", farmers));
        }
        JSONObject answer = new JSONObject().put("success", true).put("purchasing_clerks", clerks);
        for (String name : new String[]{"constants", "input_categories", "loan_types", "period_types", "loan_status",
                "locations", "regions", "crops", "pc_levels", "status", "languages"}) {
            // These lookup lists are sent as stored. If any one is missing, getJSONArray throws
            // and the whole call answers 400.
            answer.put(name, data.getJSONArray(name));
        }
        return answer;
    }

    /** Stores what the app uploads; new farmers, loans and repayments get ids, which it answers with their local ids. */
    private JSONObject sync(int pcId, JSONObject body) throws JSONException {
        JSONObject answer = new JSONObject().put("success", true);
        // Server ids given out in this request, as {local_id, id} pairs, are used below to resolve
        // references to records that are new in the same upload.
        JSONArray farmerIds = new JSONArray(), loanIds = new JSONArray(), repaymentIds = new JSONArray();
        for (JSONObject f : each(body, "farmers")) {
            // New farmers are added first, so loans and repayments later in the body can find
            // their ids by local_farmer_id. add assigns the id before farmer() fills the record,
            // because the file names use that id.
            JSONObject farmer = farmer(add("farmers", new JSONObject().put("purchasing_clerk_id", pcId)), f);
            farmerIds.put(new JSONObject().put("local_id", f.getInt("local_id")).put("id", farmer.getInt("id")));
        }
        for (JSONObject f : each(body, "updated_farmers")) {
            // Only farmers that already exist under that server id are updated; unknown ids are
            // skipped.
            JSONObject farmer = find("farmers", "id", f.getInt("id"));
            if (farmer != null) farmer(farmer, f);
        }
        for (JSONObject l : each(body, "loans")) {
            // A farmer_id of 0 means a farmer new in this upload, resolved through its local id.
            // If that is not found either, idOf gives 0.
            int farmerId = l.getInt("farmer_id") != 0 ? l.getInt("farmer_id") : idOf(farmerIds, l.getInt("local_farmer_id"));
            // A non-zero server_loan_id updates that loan in place, and an id of 0 or an unknown
            // one creates a new loan.
            JSONObject loan = l.getInt("server_loan_id") != 0 ? find("loans", "id", l.getInt("server_loan_id")) : null;
            if (loan == null) {
                loan = add("loans", new JSONObject().put("purchasing_clerk_id", pcId)
                        .put("paytime_status_id", 1).put("paytime_id", ""));
                // Stock is lowered only when a loan is created, not on update. For example, a loan
                // of 3 of a product with your_stock 10 leaves 7. Every product with that id in any
                // category is lowered.
                for (JSONObject category : each("input_categories")) {
                    for (JSONObject product : each(category, "products")) {
                        if (product.getInt("id") != l.optInt("product_id")) continue;
                        product.put("your_stock", product.getInt("your_stock") - l.optInt("quantity"));
                    }
                }
            }
            for (String key : new String[]{"loan_type_id", "principal", "cummulative_interest", "amount_requested",
                    "purpose", "period_type_id", "loan_period", "grant_date", "product_id", "quantity", "created_at",
                    "loan_status_id", "device_id", "payment_status"}) {
                // opt gives null for a missing key, and put with null removes the key, so any of
                // these fields absent from the upload is dropped from an existing loan.
                loan.put(key, l.opt(key));
            }
            // Voice files are stored as voice_signature_N_ID. with a trailing dot, the names GET
            // files serves. has_voice_signature stays 1 on later syncs that send no file, because
            // keep also reports a file kept earlier.
            loan.put("farmer_id", farmerId)
                    .put("has_voice_signature_1", keep("voice_signature_1_" + loan.getInt("id") + ".", l.optString("voice_signature_1")) ? 1 : 0)
                    .put("has_voice_signature_2", keep("voice_signature_2_" + loan.getInt("id") + ".", l.optString("voice_signature_2")) ? 1 : 0)
                    .put("connected_surveys", surveys(l.optString("generated_id")));
            loanIds.put(new JSONObject().put("local_id", l.getInt("local_id")).put("id", loan.getInt("id")));
        }
        for (JSONObject r : each(body, "repayments")) {
            // Every repayment in the body is added as a new record. Zero farmer and loan ids are
            // resolved through this upload's local ids, and the 1/0 is_kind flag is stored as a
            // boolean.
            JSONObject repayment = add("repayments", new JSONObject()
                    .put("farmer_id", r.getInt("farmer_id") != 0 ? r.getInt("farmer_id") : idOf(farmerIds, r.getInt("local_farmer_id")))
                    .put("loan_id", r.getInt("loan_id") != 0 ? r.getInt("loan_id") : idOf(loanIds, r.getInt("local_loan_id")))
                    .put("amount", r.get("amount")).put("created_at", r.optString("created_at"))
                    .put("is_kind", r.getInt("is_kind") == 1).put("paytime_status_id", 1).put("paytime_id", ""));
            repaymentIds.put(new JSONObject().put("local_id", r.getInt("local_id")).put("id", repayment.getInt("id")));
        }
        for (JSONObject a : each(body, "workshop_attendance")) {
            // The uploaded attendance object itself is stored, with the clerk id and a new id
            // added to it.
            add("workshop_attendance", a.put("purchasing_clerk_id", pcId));
        }
        for (JSONObject l : each(body, "locations")) {
            JSONObject location = find("locations", "id", l.getInt("id"));
            // Coordinates are updated only for locations already known, and a missing latitude or
            // longitude removes that key.
            if (location != null) location.put("latitude", l.opt("latitude")).put("longitude", l.opt("longitude"));
        }
        // The two counts are how many records came in the body, not how many were stored or
        // matched.
        return answer.put("farmers", farmerIds).put("loans", loanIds).put("repayments", repaymentIds)
                .put("workshop_attendance", each(body, "workshop_attendance").length)
                .put("locations", each(body, "locations").length);
    }

    /** Copies an uploaded farmer's fields and photos into the server's farmer record (the shape the data call answers). */
    private JSONObject farmer(JSONObject farmer, JSONObject f) throws JSONException {
        for (String key : new String[]{"name", "phone", "age", "language", "year_of_birth", "primary_crop",
                "gender_id", "id_number", "created_at"}) {
            // The same key list serves new and updated farmers, and keys absent from the upload
            // are removed by put with null.
            farmer.put(key, f.opt(key));
        }
        for (String image : new String[]{"profile_image", "id_image"}) {
            // Files are named with the server id, for example profile_image_12.jpg.
            // has_profile_image is a boolean here, while loans store their file flags as 1 or 0.
            farmer.put("has_" + image, keep(image + "_" + farmer.getInt("id") + ".jpg", f.optString(image)));
        }
        // A location is matched by name among the known locations. An unknown name is still stored
        // with id 0, and an empty one becomes JSON null.
        String location = f.optString("location");
        JSONObject known = location.isEmpty() ? null : find("locations", "name", location);
        // updated_at falls back to created_at, and then to an empty string.
        return farmer.put("location", location.isEmpty() ? JSONObject.NULL : new JSONObject().put("name", location)
                        .put("id", known == null ? 0 : known.getInt("id")))
                .put("connected_surveys", surveys(f.optString("generated_id")))
                .put("updated_at", f.optString("updated_at", f.optString("created_at")));
    }

    /** Keeps an uploaded file (base64, "" for none) under the name; whether it holds one under that name. */
    private boolean keep(String name, String base64) throws JSONException {
        // An empty string keeps any file stored earlier under the name, and a new upload replaces
        // it.
        if (!base64.isEmpty()) data.getJSONObject("files").put(name, base64);
        return data.getJSONObject("files").has(name);
    }

    private static JSONArray surveys(String responseId) throws JSONException {
        JSONArray surveys = new JSONArray();
        // A non-empty generated_id becomes one survey entry; otherwise the list is empty.
        if (!responseId.isEmpty()) surveys.put(new JSONObject().put("response_id", responseId));
        return surveys;
    }

    private static int idOf(JSONArray ids, int localId) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            // Returns 0 when the local id was not part of this upload.
            if (ids.getJSONObject(i).getInt("local_id") == localId) return ids.getJSONObject(i).getInt("id");
        }
        return 0;
    }

    /** Appends a record to a list with the next free id. */
    private JSONObject add(String name, JSONObject record) throws JSONException {
        int max = 0;
        // The new id is one more than the largest in the list; for example, ids 1, 2 and 5 give 6,
        // and an empty list gives 1. A record without an id makes getInt throw.
        for (JSONObject r : each(name)) max = Math.max(max, r.getInt("id"));
        record.put("id", max + 1);
        data.getJSONArray(name).put(record);
        return record;
    }

    private JSONObject find(String name, String key, Object value) throws JSONException {
        for (JSONObject r : each(name)) {
            // Compares string forms, so the value 7 matches both 7 and "7". A missing field reads
            // as "", and the first match wins.
            if (String.valueOf(value).equals(r.optString(key))) return r;
        }
        return null;
    }

    private JSONObject[] each(String name) throws JSONException {
        return each(data, name);
    }

    private static JSONObject[] each(JSONObject holder, String name) throws JSONException {
        // A missing or non-array entry gives an empty result instead of an exception, but an
        // element that is not an object still throws.
        JSONArray array = holder.optJSONArray(name);
        JSONObject[] records = new JSONObject[array == null ? 0 : array.length()];
        for (int i = 0; i < records.length; i++) records[i] = array.getJSONObject(i);
        return records;
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /**
     * Lets the constructor put values without declaring JSONException.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        // The body is decoded as UTF-8, whatever charset the request names.
        String text = bytes.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
