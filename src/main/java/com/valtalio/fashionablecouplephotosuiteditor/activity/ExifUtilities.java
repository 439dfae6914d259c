package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.media.ExifInterface;
import android.text.TextUtils;

public class ExifUtilities {

    private ExifUtilities() {
    }

    /**
     * Returns 0, 90, 180 or 270. Gives 0 when the tag is missing or empty, when the value is any
     * other orientation, or when reading or parsing fails; exceptions are swallowed.
     */
    public static int getExifRotation(String imgPath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotationAmount)) {
                int rotationParam = Integer.parseInt(rotationAmount);
                switch (rotationParam) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        } catch (Exception ex) {
        }
        return rotation;
    }
}
