package org.altaria.fibr.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;

import org.altaria.fibr.R;
import org.altaria.fibr.receiver.ConnectivityReceiver;

/**
 * Holds the process-wide instance plus shared helpers for storage, analytics and image loading.
 */
public class ApplicationController extends Application {

    /**
     * Set only in onCreate, so getInstance returns null before the application has been created.
     */
    private static ApplicationController application = null;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public File getPublicStorageDir(String folderName) {
        // Folder under the external storage root, created if missing
        File file = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!file.exists()) {
            // A failed mkdirs is only logged. The File is returned either way, so later writes
            // into it can fail.
            if (!file.mkdirs()) {
                Log.e(ApplicationController.class.getSimpleName(), "Could not create directory " + file.getAbsolutePath());
            }
        }
        return file;
    }


    public static synchronized ApplicationController getInstance() {
        return application;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        // Stored in a static field on ConnectivityReceiver, so only one listener is active and
        // each call replaces the last.
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    private Tracker mTracker;
    /**
     * Gets the default {@link Tracker} for this {@link ApplicationController}.
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Built once on first use; synchronized so concurrent first calls share a single tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public void setImageWithGlide(String imageName, ImageView image) {
        Glide.with(this)
                .load(imageName)
                .into(image);
    }


    public void setImageDrawable(int resId, ImageView image) {
        // NO_STORE keeps this result out of Picasso's memory cache, so a later load of the same
        // source decodes it again.
        Picasso.with(this)
                .load(resId)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(image);
    }


    public void setCircleImageWithGlide(String imageName, CircleImageView image) {
        Glide.with(this)
                .load(imageName)
                .into(image);
    }

    public void setCircleImageViewWithPicasso(String imageName, CircleImageView image) {
        File dir = getPublicStorageDir("FIBR/Images/");
        File file = new File(dir.getPath(), imageName);
        // With NO_STORE, an image rewritten under the same name by compressAndDisplayImage is read
        // from the file again rather than from memory.
        Picasso.with(this)
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(image);
    }


    public void setImageViewWithPicasso(String imageName, ImageView image) {
        File dir = getPublicStorageDir("FIBR/Images/");
        File file = new File(dir.getPath(), imageName);
        Picasso.with(this)
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(image);
    }

    /**
     * Compresses an image into the app's image folder under the given
     * name, deletes the original and shows the result in the image view
     * if one is given.
     *
     * @param path            is the location of the original image
     * @param fileName        is the name of the image that will be saved after compression
     * @param image is the imageview in screen, or null
     * @return the compressed image file
     */
    public File compressAndDisplayImage(String path, String fileName, ImageView image) {
        File dir = getPublicStorageDir("FIBR/Images/");
        File originalFile = new File(path);
        // Output is at most 300x300, JPEG at quality 75, written to the image folder under the
        // compressor's own name before the rename.
        File compressedFile = new Compressor.Builder(this)
                .setMaxWidth(300)
                .setMaxHeight(300)
                .setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(dir.getPath())
                .build()
                .compressToFile(originalFile);
        // The original is removed only after compression has returned. Neither delete nor renameTo
        // is checked, so the returned File names the target even if the rename failed.
        originalFile.delete();
        File finalFile = new File(dir.getPath(), fileName);
        compressedFile.renameTo(finalFile);

        //Set image to image view
        if (image != null) {
            setImageViewWithPicasso(fileName, image);
        }

        return finalFile;
    }


    /**
     * Compresses an image into the app's image folder under the given
     * name, deletes the original and shows the result in the image view
     * if one is given.
     *
     * @param path            is the location of the original image
     * @param fileName        is the name of the image that will be saved after compression
     * @param image is the imageview in screen, or null
     * @return the compressed image file
     */
    public File compressAndDisplayImage(String path, String fileName, CircleImageView image) {
        // A bare null image argument selects this overload, since CircleImageView is the more
        // specific type.
        File dir = getPublicStorageDir("FIBR/Images/");
        File originalFile = new File(path);
        File compressedFile = new Compressor.Builder(this)
                .setMaxWidth(300)
                .setMaxHeight(300)
                .setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(dir.getPath())
                .build()
                .compressToFile(originalFile);
        originalFile.delete();
        File finalFile = new File(dir.getPath(), fileName);
        compressedFile.renameTo(finalFile);

        //Set image to image view
        if (image != null) {
            setCircleImageViewWithPicasso(fileName, image);
        }

        return finalFile;
    }
}
