/*
 * Shows an editable copy of a picture through a pan-and-zoom matrix and changes its pixels from
 * touch: strokes clear pixels or paint back the untouched copy, a magic touch clears a region of
 * similar colour, and moving mode pans and pinch-zooms. Touch points go through the inverted
 * matrix into picture pixels. Before each change the current bitmap is copied onto the undo list
 * and the redo list is emptied, and undo and redo swap whole bitmaps between the two lists. After
 * a change the hosting EraseActivity refreshes its buttons, so the view must live inside that
 * activity.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The picture on the erase screen, edited in erase (0), repair, magic or moving mode. Each stroke
 * and each auto erase is a step that undo and redo walk.
 */
public class HoverView extends View {

    /**
     * Mode 0, the mode field's default, is erase, and any value other than these three strokes the
     * same way erase does.
     */
    public static final int UNERASE_MODE = 1;
    public static final int MAGIC_MODE = 2;
    public static final int MOVING_MODE = 3;

    /** The picture as edited, and the untouched one that repair brings back. */
    private Bitmap bitmap, original;
    /** The pictures before each step that undo can bring back, and those that redo can. */
    private final ArrayList<Bitmap> undoSteps = new ArrayList<>();
    private final ArrayList<Bitmap> redoSteps = new ArrayList<>();
    /** The picture before the latest touch in magic mode, and the point touched on it. */
    private Bitmap magicBase;
    private Point magicPoint;
    /** Maps the picture onto the view. */
    private final Matrix matrix = new Matrix();
    /**
     * The inverse of matrix, rebuilt by each toPicture call; stroke reads it right after that call
     * to size the brush.
     */
    private final Matrix inverse = new Matrix();
    private final Paint brushPaint = new Paint();
    /**
     * Draws the red brush outline in screen coordinates.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws into bitmap during a stroke and is set again on each ACTION_DOWN.
     */
    private Canvas strokeCanvas;
    /**
     * lastPoint is the previous stroke point in picture pixels; brush is the outline's screen
     * centre, and it is null when no stroke is under way.
     */
    private PointF lastPoint, brush;
    /**
     * The last finger position and the last two-finger distance in screen pixels, used by moving
     * mode.
     */
    private float lastX, lastY, lastSpacing;
    private int mode, brushSize, circleSpace, magicThreshold;

    public HoverView(Context context, Bitmap picture, int width, int height, int viewWidth, int viewHeight) {
        super(context);
        bitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
        original = picture.copy(Bitmap.Config.ARGB_8888, false);
        // Centres a width by height area in the view; for example, 100 by 100 in a 300 by 500 view
        // is offset by 100 and 200.
        matrix.setTranslate((viewWidth - width) / 2f, (viewHeight - height) / 2f);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(Color.RED);
    }

    public void switchMode(int mode) {
        this.mode = mode;
        magicPoint = null;
    }

    public int getMode() {
        return mode;
    }

    /** Sets the brush's size in screen pixels. */
    public void setEraseSize(int size) {
        brushSize = size;
    }

    /** Sets how far above the finger the brush sits. */
    public void setCircleSpace(int space) {
        circleSpace = space;
    }

    /** Sets how far each colour channel may lie from the touched colour in an auto erase. */
    public void setMagicThreshold(int threshold) {
        magicThreshold = threshold;
    }

    public void invalidateView() {
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == MOVING_MODE) {
            move(event);
        } else if (mode == MAGIC_MODE) {
            PointF point = toPicture(event.getX(), event.getY());
            // A touch outside the picture is ignored, because the flood fill indexes pixels by
            // this point; only the first finger down starts an auto erase.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && point.x >= 0 && point.y >= 0
                    && point.x < bitmap.getWidth() && point.y < bitmap.getHeight()) {
                // The snapshot kept for undo is also the base the fill reads, so running
                // magicEraseBitmap again starts from the picture as it was before this touch.
                magicBase = newStep();
                magicPoint = new Point((int) point.x, (int) point.y);
                magicEraseBitmap();
                stepDone();
            }
        } else {
            stroke(event);
        }
        invalidate();
        return true;
    }

    private void stroke(MotionEvent event) {
        // The brush sits circleSpace screen pixels above the finger; for example, a finger at y
        // 500 with a space of 40 puts it at 460.
        brush = new PointF(event.getX(), event.getY() - circleSpace);
        PointF point = toPicture(brush.x, brush.y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                newStep();
                strokeCanvas = new Canvas(bitmap);
                // Converts the on-screen size to picture pixels with the inverse that toPicture
                // has just refreshed; at zoom 2 a size of 20 becomes 10, so the line still looks
                // 20 wide on screen.
                brushPaint.setStrokeWidth(inverse.mapRadius(brushSize));
                if (mode == UNERASE_MODE) {
                    // Repair draws the untouched copy's pixels at the same spots, and SRC replaces
                    // whatever is there, transparency included.
                    brushPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                } else {
                    brushPaint.setShader(null);
                    // CLEAR makes every pixel under the brush transparent.
                    brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                strokeCanvas.drawPoint(point.x, point.y, brushPaint);
                break;
            case MotionEvent.ACTION_MOVE:
                // Joining from the previous point leaves no gaps on fast moves, and the round caps
                // and joins keep the line at the brush's width around bends.
                strokeCanvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, brushPaint);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                brush = null;
                stepDone();
                break;
        }
        // Recorded on every event so the next ACTION_MOVE continues from here.
        lastPoint = point;
    }

    private void move(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // Zooms by the change in finger distance about the fingers' midpoint; for
                    // example, fingers going from 40 to 80 apart double the scale.
                    matrix.postScale(spacing / lastSpacing, spacing / lastSpacing, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    lastSpacing = spacing;
                } else {
                    // A single finger pans by how far it moved since the last event.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the picture from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return;
        }
        // Every other event, ACTION_DOWN included, records the first finger so the next pan starts
        // from there.
        lastX = event.getX();
        lastY = event.getY();
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private PointF toPicture(float x, float y) {
        float[] point = {x, y};
        // Rebuilds inverse from the current matrix, because moving mode may have changed it.
        matrix.invert(inverse);
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Clears the pixels connected to the touched point whose colour lies within the threshold of
     * its colour, starting again from the picture as it was before that touch.
     */
    public void magicEraseBitmap() {
        if (magicPoint == null) {
            return;
        }
        int width = magicBase.getWidth();
        int[] pixels = new int[width * magicBase.getHeight()];
        magicBase.getPixels(pixels, 0, width, 0, 0, width, magicBase.getHeight());
        // Row-major index of the touched pixel; for example, (5, 2) in a picture 100 wide is 205.
        int start = magicPoint.y * width + magicPoint.x;
        // Each pixel is compared to this starting colour and not to its neighbour, so the fill
        // cannot creep through a gradual change.
        int seed = pixels[start];
        boolean[] reached = new boolean[pixels.length];
        // A pixel is marked reached when it is pushed, so it is pushed at most once and this stack
        // never needs more slots than there are pixels.
        int[] pending = new int[pixels.length];
        int count = 0;
        reached[start] = true;
        pending[count++] = start;
        while (count > 0) {
            int i = pending[--count];
            pixels[i] = Color.TRANSPARENT;
            int x = i % width;
            // Left and right are dropped at row edges so the fill does not wrap onto the next row;
            // up and down fall to the range check below.
            int[] neighbours = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, i - width, i + width};
            for (int n : neighbours) {
                if (n >= 0 && n < pixels.length && !reached[n] && isNear(pixels[n], seed)) {
                    reached[n] = true;
                    pending[count++] = n;
                }
            }
        }
        // Writes the whole result over bitmap, which has the same size as magicBase because it was
        // copied from it.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, magicBase.getHeight());
    }

    private boolean isNear(int color, int seed) {
        // Checks blue, green, red and alpha in turn; 0xffff0000 against 0xffeb0000 differs by 20
        // in red only, so it counts as near for any threshold of 20 or more, while a transparent
        // pixel differs from an opaque seed by 255 in alpha.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((color >>> shift & 0xff) - (seed >>> shift & 0xff)) > magicThreshold) {
                return false;
            }
        }
        return true;
    }

    private Bitmap newStep() {
        // Copies the picture as it is before the change; the redo list is emptied because the new
        // change leaves those steps unreachable.
        Bitmap before = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        undoSteps.add(before);
        redoSteps.clear();
        return before;
    }

    private void stepDone() {
        // Requires the view's context to be an EraseActivity, since any other host makes this cast
        // throw.
        EraseActivity activity = (EraseActivity) getContext();
        activity.updateUndoButton();
        activity.updateRedoButton();
    }

    public void undo() {
        walk(undoSteps, redoSteps);
    }

    public void redo() {
        walk(redoSteps, undoSteps);
    }

    private void walk(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (!from.isEmpty()) {
            // The picture shown now moves to the other list so the opposite walk can return to it;
            // an empty list leaves the picture as it is.
            to.add(bitmap);
            bitmap = from.remove(from.size() - 1);
        }
        // Forgets the last auto erase, so a later call to magicEraseBitmap cannot write the old
        // base over the restored picture.
        magicPoint = null;
        invalidate();
    }

    public boolean checkUndoEnable() {
        return !undoSteps.isEmpty();
    }

    public boolean checkRedoEnable() {
        return !redoSteps.isEmpty();
    }

    public void mirrorImage() {
        bitmap = flip(bitmap);
        original = flip(original);
        // Every stored step and the repair source are flipped too, so undo and repair stay aligned
        // with the mirrored picture; mirroring itself adds no step.
        for (ArrayList<Bitmap> steps : Arrays.asList(undoSteps, redoSteps)) {
            for (int i = 0; i < steps.size(); i++) {
                steps.set(i, flip(steps.get(i)));
            }
        }
        magicPoint = null;
        invalidate();
    }

    private static Bitmap flip(Bitmap source) {
        Bitmap flipped = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flipped);
        // Mirrors about the vertical centre line, so column x lands on width - 1 - x; for example,
        // column 10 of 100 moves to 89.
        canvas.scale(-1, 1, source.getWidth() / 2f, 0);
        canvas.drawBitmap(source, 0, 0, null);
        return flipped;
    }

    public Bitmap saveDrawnBitmap() {
        // Returns an immutable copy, so later edits do not change what the caller holds.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is in screen coordinates, so its diameter stays brushSize at any zoom.
        canvas.drawBitmap(bitmap, matrix, null);
        if (brush != null) {
            canvas.drawCircle(brush.x, brush.y, brushSize / 2f, circlePaint);
        }
    }
}
