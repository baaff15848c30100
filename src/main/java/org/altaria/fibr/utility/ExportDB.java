package org.altaria.fibr.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.altaria.fibr.application.ApplicationController;

/**
 * Copies the app's database file to FIBR/Backups/ on external storage.
 */
public class ExportDB {

    Context context;

    public ExportDB(Context context) {
        this.context = context;
    }

    /**
     * Overwrites FIBR/Backups/fibr_db with the current database. Returns false when the copy
     * failed; the error is saved in the error log.
     */
    public boolean exportDB() {
        File database = context.getDatabasePath("fibr_db");
        File backup = new File(ApplicationController.getInstance().getPublicStorageDir("FIBR/Backups"), "fibr_db");

        try (FileInputStream in = new FileInputStream(database);
             FileOutputStream out = new FileOutputStream(backup)) {
            StaticUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            StaticUtils.saveErrorLogs(e);
            return false;
        }
    }
}
