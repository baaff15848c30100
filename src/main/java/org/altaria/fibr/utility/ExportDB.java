package org.altaria.fibr.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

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

        FileChannel source = null, destination = null;
        try {
            source = new FileInputStream(database).getChannel();
            destination = new FileOutputStream(backup).getChannel();
            destination.transferFrom(source, 0, source.size());
            return true;
        } catch (IOException e) {
            StaticUtils.saveErrorLogs(e);
            return false;
        } finally {
            try {
                if (source != null) source.close();
                if (destination != null) destination.close();
            } catch (IOException e) {
                StaticUtils.saveErrorLogs(e);
            }
        }
    }
}
