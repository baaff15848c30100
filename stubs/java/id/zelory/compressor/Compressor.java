// Stand-in for Zelory's Compressor 1.0 with its Builder (its served versions have no Builder): scales an image down and writes it at the given quality.
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class Compressor {

    private final float maxWidth;
    private final float maxHeight;
    private final int quality;
    private final Bitmap.CompressFormat compressFormat;
    private final String destinationDirectoryPath;

    private Compressor(Builder builder) {
        maxWidth = builder.maxWidth;
        maxHeight = builder.maxHeight;
        quality = builder.quality;
        compressFormat = builder.compressFormat;
        destinationDirectoryPath = builder.destinationDirectoryPath;
    }

    /**
     * Writes the image, scaled to fit within the max width and height (aspect ratio kept, never
     * enlarged), into the destination folder under a new name of its own, so the source file is
     * never overwritten, and returns the new file.
     */
    public File compressToFile(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("Not an image: " + imageFile);
        }

        // Decode at the largest power-of-two reduction that still keeps both sides at or above
        // the limits, then scale exactly.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + imageFile);
        }

        float ratio = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        if (ratio < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        File dir = new File(destinationDirectoryPath);
        dir.mkdirs();
        String extension = compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg"
                : compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        try {
            File out = File.createTempFile("compressed_", extension, dir);
            try (OutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(compressFormat, quality, stream);
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            bitmap.recycle();
        }
    }

    public static class Builder {

        private float maxWidth = Float.MAX_VALUE;
        private float maxHeight = Float.MAX_VALUE;
        private int quality = 80;
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private String destinationDirectoryPath;

        public Builder(Context context) {
            destinationDirectoryPath = context.getCacheDir().getPath();
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
            return this;
        }

        public Builder setDestinationDirectoryPath(String destinationDirectoryPath) {
            this.destinationDirectoryPath = destinationDirectoryPath;
            return this;
        }

        public Compressor build() {
            return new Compressor(this);
        }
    }
}
