/*
 * Runs the start screen under Robolectric: it clicks the pick button, checks the gallery intent
 * that follows, and answers it through the shadow activity. One test sends a tagged JPEG from
 * ExifUtilsTest and follows the picture into EraseActivity, and the other cancels the pick and
 * checks that nothing is set or started.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.RelativeLayout;

import com.valtalio.fashionablecouplephotosuiteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartingMainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final StartingMainActivity start = Robolectric.setupActivity(StartingMainActivity.class);
    private final ShadowActivity shadow = shadowOf(start);

    private Intent pick() {
        // Cleared first so the assertions show whether this pick set the field.
        StartingMainActivity.bitmap = null;
        start.findViewById(R.id.btnPickPhoto).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        return pick;
    }

    @Test
    public void pickedPhotoOpensTheEraseScreenUpright() throws Exception {
        // A 60 by 30 photo tagged 6, which ExifUtils reads as 90 degrees.
        Uri photo = Uri.fromFile(ExifUtilsTest.writeJpeg(60, 30, "6"));
        shadow.receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(photo));

        // Turned a quarter clockwise: the red left half is now on top.
        Bitmap picked = StartingMainActivity.bitmap;
        assertEquals(30, picked.getWidth());
        assertEquals(60, picked.getHeight());
        // Loose bounds allow for JPEG colour loss.
        assertTrue(Color.red(picked.getPixel(15, 5)) > 200 && Color.blue(picked.getPixel(15, 55)) > 200);

        Intent next = shadow.getNextStartedActivity();
        EraseActivity erase = Robolectric.buildActivity(EraseActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = erase.findViewById(R.id.simpleTabLayout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Erase", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        RelativeLayout main = erase.findViewById(R.id.mainLayout);
        Bitmap shown = ((HoverView) main.getChildAt(0)).saveDrawnBitmap();
        // The erase screen fits the picture to its layout's height, so a 30 by 60 picture shows
        // half as wide, within one pixel of rounding.
        assertEquals(main.getHeight(), shown.getHeight());
        assertEquals(main.getHeight() / 2, shown.getWidth(), 1);
    }

    @Test
    public void cancelledPickStaysOnTheStartScreen() {
        shadow.receiveResult(pick(), Activity.RESULT_CANCELED, null);
        assertNull(StartingMainActivity.bitmap);
        // No activity is started after a cancelled pick.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(start.findViewById(R.id.btnPickPhoto).isShown());
    }
}
