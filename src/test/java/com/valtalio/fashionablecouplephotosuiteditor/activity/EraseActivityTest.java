/*
 * Drives the erase screen under Robolectric. Each test opens EraseActivity on a 100 by 100 test
 * picture placed in StartingMainActivity's static field, sets seek bars and tabs through their
 * views, and sends made-up touch events to the HoverView. It then checks pixels in saved copies of
 * the view's bitmap. Undo and redo are checked both through pixels and through the alpha of their
 * buttons, and the last tests follow the intents the screen starts.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valtalio.fashionablecouplephotosuiteditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Touches and pixels are given in pixels from the centre, where the picture shows at its size. */
@RunWith(RobolectricTestRunner.class)
public class EraseActivityTest {

    private static final int DARK_RED = 0xffeb0000;

    private EraseActivity activity;
    private HoverView view;
    private View undo, redo;

    /** Blue left, red middle, dark red right, with a red square in the blue that no red touches. */
    @Before
    public void open() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                boolean square = x >= 10 && x < 20 && y >= 10 && y < 20;
                // Columns 0 to 39 are blue, 40 to 69 red and 70 to 99 dark red, and the square
                // covers columns and rows 10 to 19.
                picture.setPixel(x, y, x < 40 && !square ? Color.BLUE : x < 70 ? Color.RED : DARK_RED);
            }
        }
        StartingMainActivity.bitmap = picture;
        activity = Robolectric.buildActivity(EraseActivity.class).setup().get();
        // Runs queued main-thread work before the layout's first child is taken as the HoverView.
        shadowOf(Looper.getMainLooper()).idle();
        view = (HoverView) ((RelativeLayout) activity.findViewById(R.id.mainLayout)).getChildAt(0);
        undo = activity.findViewById(R.id.txtundo);
        redo = activity.findViewById(R.id.txtredo);
    }

    private void bar(int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /**
     * The tests use position 0 for auto erase, 1 for erase, 2 for repair, 3 for moving and 4 for
     * mirror.
     */
    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.simpleTabLayout)).getTabAt(position).select();
    }

    /** Dispatches an event with a finger at each (dx, dy) pair. */
    private void touch(int action, float... xy) {
        // Pointers are numbered from 0 upward in argument order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Offsets are added to the centre of the view's layout size, not to where the view is
            // drawn.
            coords[i].x = view.getLayoutParams().width / 2f + xy[2 * i];
            coords[i].y = view.getLayoutParams().height / 2f + xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void stroke(float... xy) {
        touch(ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // The finger lifts where the last move ended.
        touch(ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private int pixel(int dx, int dy) {
        Bitmap saved = view.saveDrawnBitmap();
        // Reads around the picture's centre on a copy, which leaves the view untouched.
        return saved.getPixel(saved.getWidth() / 2 + dx, saved.getHeight() / 2 + dy);
    }

    private void assertCleared(int dx, int dy) {
        assertEquals(Color.TRANSPARENT, pixel(dx, dy));
    }

    @Test
    public void eraseClearsUnderTheSizedBrushAboveTheFinger() {
        // The finger runs 40 below the centre with the brush 40 above it, so the 20-wide line
        // crosses the centre, and rows 20 and 40 lie outside its half width of 10.
        bar(R.id.sb_Offset, 40);
        bar(R.id.sbEraseSize, 20);
        stroke(-10, 40, 10, 40);
        assertCleared(0, 0);
        assertEquals(Color.RED, pixel(0, 20));
        assertEquals(Color.RED, pixel(0, 40));
    }

    @Test
    public void repairBringsBackTheUntouchedPixels() {
        stroke(0, 0);
        assertCleared(0, 0);
        tab(2);
        stroke(0, 0);
        assertEquals(Color.RED, pixel(0, 0));
    }

    @Test
    public void autoEraseClearsConnectedPixelsWithinTheThreshold() {
        tab(0);
        bar(R.id.sb_AutoErasePortion, 30);
        assertEquals(Color.RED, pixel(0, 0));

        // One press and release at the centre starts a single auto erase on the red middle.
        touch(ACTION_DOWN, 0, 0);
        touch(ACTION_UP, 0, 0);
        assertCleared(0, 0);
        assertCleared(60, 0);
        assertEquals(Color.BLUE, pixel(-60, 0));
        Bitmap saved = view.saveDrawnBitmap();
        // The square at 15 percent of each side is as red as the touched pixel, but blue surrounds
        // it, so the fill never reaches it.
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() * 15 / 100, saved.getHeight() * 15 / 100));

        // Redone from the picture as it was before the touch: dark red is 20 from red.
        bar(R.id.sb_AutoErasePortion, 10);
        assertCleared(0, 0);
        assertEquals(DARK_RED, pixel(60, 0));
    }

    @Test
    public void zoomAndMoveChangeWhereStrokesHit() {
        bar(R.id.sbEraseSize, 10);
        tab(3);
        stroke(0, 0, 30, 0);
        // After a one-finger pan of 30, two fingers go from 10 and 50 to -10 and 70, a spacing
        // change from 40 to 80 about the midpoint 30.
        touch(ACTION_DOWN, 10, 0);
        // Adds pointer index 1 to the action code.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 10, 0, 50, 0);
        touch(ACTION_MOVE, -10, 0, 70, 0);
        // Lifting pointer 1 leaves pointer 0 as the finger that would keep panning.
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, -10, 0, 70, 0);
        touch(ACTION_UP, -10, 0);
        tab(1);
        // Screen offset 70 maps back to 30 + (70 - 30) / 2 = 50, less the pan of 30, which gives
        // picture offset 20, where the brush of 10 is 5 picture pixels wide.
        stroke(70, 0);
        // Moved 30 to the right, then twice as large about that point.
        assertCleared(20, 0);
        assertEquals(Color.RED, pixel(0, 0));
        assertEquals(Color.RED, pixel(40, 0));
    }

    @Test
    public void mirrorFlipsThePictureWithWhatRepairAndUndoBringBack() {
        bar(R.id.sbEraseSize, 10);
        // Clears a dot in the dark red right side at picture offset 60.
        stroke(60, 0);
        tab(4);
        // Mirroring moves that dot to the left and the blue to the right.
        assertCleared(-60, 0);
        assertEquals(Color.BLUE, pixel(60, 0));
        tab(2);
        stroke(-60, 0);
        // Repair draws from the flipped untouched copy, so dark red comes back on the left.
        assertEquals(DARK_RED, pixel(-60, 0));
        undo.performClick();
        undo.performClick();
        // The two undos remove the repair and the erase, and because the stored steps were
        // flipped, the result is the mirrored picture with nothing erased.
        assertEquals(DARK_RED, pixel(-60, 0));
        assertEquals(Color.BLUE, pixel(60, 0));
    }

    private void assertButtons(float undoAlpha, float redoAlpha) {
        assertEquals(undoAlpha, undo.getAlpha(), 0);
        assertEquals(redoAlpha, redo.getAlpha(), 0);
    }

    @Test
    public void undoAndRedoWalkTheSteps() {
        stroke(0, 0);
        // The checks expect alpha 1 for an enabled button and 0.3 for a disabled one.
        assertButtons(1f, 0.3f);
        undo.performClick();
        assertEquals(Color.RED, pixel(0, 0));
        assertButtons(0.3f, 1f);
        redo.performClick();
        assertCleared(0, 0);
        assertButtons(1f, 0.3f);

        // A new step drops what redo could have brought back.
        undo.performClick();
        stroke(-60, 0);
        assertButtons(1f, 0.3f);
        redo.performClick();
        // Redo had nothing left, so the centre keeps the red that the undo brought back.
        assertEquals(Color.RED, pixel(0, 0));
    }

    @Test
    public void offsetIsRestoredWhenTheScreenOpensAgain() {
        bar(R.id.sb_Offset, 30);
        // Opening again builds a new activity, so the progress of 30 has to come from what the
        // first activity stored.
        open();
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.sb_Offset)).getProgress());
    }

    @Test
    public void okShowsTheErasedPictureInEditActivity() {
        Bitmap shown = view.saveDrawnBitmap();
        stroke(0, 0);
        activity.findViewById(R.id.img_ok).performClick();
        // The OK button is expected to leave the erased picture in the static field and start the
        // next screen.
        Bitmap result = StartingMainActivity.bitmap;
        assertEquals(shown.getWidth(), result.getWidth());
        assertEquals(shown.getHeight(), result.getHeight());
        assertEquals(Color.TRANSPARENT, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));

        Intent next = shadowOf(activity).getNextStartedActivity();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        ImageView image = edit.findViewById(R.id.imgResult);
        // EditActivity shows that same Bitmap object, not a copy.
        assertSame(result, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void backOpensTheStartScreen() {
        activity.findViewById(R.id.ic_img_back).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Back is expected to start the start screen by its explicit class.
        assertEquals(StartingMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
