/*
 * Checks that ExifUtils.getExifRotation turns a JPEG's orientation tag into degrees. Small JPEGs
 * are written to the app cache and tagged through ExifInterface, then read back by path.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilsTest {

    /** Writes a width by height JPEG, left half red and right half blue, with the given orientation tag. */
    static File writeJpeg(int width, int height, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Red fills the columns below width / 2, so the two halves show which way a decoder turned
        // the picture.
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // A null orientation writes no tag at all.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void rotationFollowsTheOrientationTag() throws Exception {
        // Tags 6, 3 and 8 map to 90, 180 and 270, while tag 1, tag 2 and no tag all give 0.
        String[][] cases = {{"6", "90"}, {"3", "180"}, {"8", "270"}, {"1", "0"}, {"2", "0"}, {null, "0"}};
        for (String[] c : cases) {
            String path = writeJpeg(8, 4, c[0]).getPath();
            assertEquals(c[0], Integer.parseInt(c[1]), ExifUtils.getExifRotation(path));
        }
        // A path with no file behind it also gives 0 and does not throw.
        assertEquals(0, ExifUtils.getExifRotation("missing.jpg"));
    }
}
