/*
 * Hosts the photo erase screen. It takes the bitmap held in StartingMainActivity.bitmap, waits
 * until mainLayout has a measured height, scales the image to fit, and builds a HoverView that
 * does the erasing. That view is created only when a one-shot global layout listener posts a
 * runnable, and that runnable then sets up the tabs and seek bars, so mEraseView stays null until
 * then. Tabs switch the HoverView mode or mirror the image, seek bars feed it brush size, offset
 * and magic threshold, and the undo/redo buttons follow its history flags. The OK button writes
 * the drawn result back to StartingMainActivity.bitmap and opens EditActivity.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.fashionablecouplephotosuiteditor.R;

public class EraseActivity extends AppCompatActivity {

    /**
     * Scaled bitmap width in pixels; 350 is only a placeholder until setBitmapHeightAndWidth
     * computes it.
     */
    int final_width = 350;
    /**
     * Measured height of mainLayout, set by GlobalLayoutListener; it caps the scaled image height
     * and becomes the HoverView's height.
     */
    int image_height = 350;
    Bitmap bm;
    private LinearLayout txtUndo, txtRedo;
    private AppCompatSeekBar sbAutoErasePortion, sbOffset, sbEraseSize;
    private RelativeLayout mainLayout;
    LinearLayout llauto, lloffset, llsize;
    private LinearLayout lnvBottomLayout;
    int actionBarHeight, bottombarHeight;
    double mDensity;
    private ImageView ic_img_back, img_ok;
    private TabLayout simpleTabLayout;
    private TextView txtTitleText;
    int viewWidth, viewHeight;
    /**
     * Created inside the runnable posted by setBitmapHeightAndWidth, so it is null until the first
     * layout pass has finished.
     */
    HoverView mEraseView;
    /**
     * Starts as the input bitmap and is replaced by its scaled copy when the HoverView is built.
     */
    Bitmap bitmap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.erase_activity);
        getIntent().getIntExtra("id", 1);

        bm = StartingMainActivity.bitmap;


        txtTitleText = findViewById(R.id.txtTitleText);

        ic_img_back = findViewById(R.id.ic_img_back);
        img_ok = findViewById(R.id.img_ok);

        mainLayout = findViewById(R.id.mainLayout);
        lnvBottomLayout = findViewById(R.id.lnvBottomLayout);
        llauto = findViewById(R.id.llautoerase);
        lloffset = findViewById(R.id.lleraseoffset);
        llsize = findViewById(R.id.llerasesize);
        llauto.setVisibility(View.GONE);
        lloffset.setVisibility(View.VISIBLE);
        llsize.setVisibility(View.VISIBLE);

        sbAutoErasePortion = findViewById(R.id.sb_AutoErasePortion);
        sbOffset = findViewById(R.id.sb_Offset);
        sbEraseSize = findViewById(R.id.sbEraseSize);
        txtUndo = findViewById(R.id.txtundo);
        txtRedo = findViewById(R.id.txtredo);


        ic_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.showInterstitialIfNeed(EraseActivity.this);
                Intent inten = new Intent(EraseActivity.this, StartingMainActivity.class);
                startActivity(inten);
            }
        });

        img_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInterstitialIfNeed(EraseActivity.this);
                // Hands the edited result back through the same static field that onCreate read
                // the input from, before EditActivity starts.
                StartingMainActivity.bitmap = mEraseView.saveDrawnBitmap();
                Intent inten = new Intent(EraseActivity.this, EditActivity.class);
                startActivity(inten);
            }
        });

        simpleTabLayout = findViewById(R.id.simpleTabLayout);
        bitmap = bm;

        // Only registers a layout listener; the HoverView, tabs and seek bars are set up later,
        // once mainLayout has been measured.
        initImageErase();
        initClickEvents();

    }

    /**
     * Applies one redo step in the HoverView, then refreshes both buttons from its checkUndoEnable
     * and checkRedoEnable results.
     */
    class RedoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            Utils.showInterstitialIfNeed(EraseActivity.this);
            Log.e("TAG", "onClickRedo");
            mEraseView.redo();
            updateUndoButton();
            updateRedoButton();
        }
    }

    /**
     * Undoes one step, then sets the enabled state and alpha of both buttons from the HoverView's
     * history flags.
     */
    class UndoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Utils.showInterstitialIfNeed(EraseActivity.this);
            Log.e("TAG", "onClickUndo");
            mEraseView.undo();
            if (mEraseView.checkUndoEnable()) {
                Log.e("TAG", "if");
                txtUndo.setEnabled(true);
                txtUndo.setAlpha(1.0f);
            } else {
                Log.e("TAG", "else");
                txtUndo.setEnabled(false);
                txtUndo.setAlpha(0.3f);
            }
            updateUndoButton();
            updateRedoButton();
        }
    }


    /**
     * Runs inside the posted runnable after mEraseView exists. The order tabs are added in fixes
     * the positions TabSelectedListener switches on: 0 Auto, 1 Erase, 2 Repair, 3 Zoom, 4 Mirror.
     */
    private void initTabLayout() {

        try {
            TabLayout.Tab MagicTab = simpleTabLayout.newTab();
            MagicTab.setText("Auto");
            MagicTab.setIcon(R.drawable.ic_magic_tab);
            simpleTabLayout.addTab(MagicTab);

            TabLayout.Tab EraseTab = simpleTabLayout.newTab();

            EraseTab.setText("Erase");
            EraseTab.setIcon(R.drawable.ic_eraser_tab);
            simpleTabLayout.addTab(EraseTab);
            // Selected before the listener is attached, so no interstitial or mode change fires
            // here; the erase mode is set directly below.
            EraseTab.select();

            TabLayout.Tab RepairTab = simpleTabLayout.newTab();
            RepairTab.setText("Repair");
            RepairTab.setIcon(R.drawable.ic_manual_tab);
            simpleTabLayout.addTab(RepairTab);

            TabLayout.Tab ZoomTab = simpleTabLayout.newTab();
            ZoomTab.setText("Zoom");
            ZoomTab.setIcon(R.drawable.ic_zoom_tab);
            simpleTabLayout.addTab(ZoomTab);

            TabLayout.Tab MirrorTab = simpleTabLayout.newTab();
            MirrorTab.setText("MirrorTab");
            MirrorTab.setIcon(R.drawable.mirror);
            simpleTabLayout.addTab(MirrorTab);

            // Mode 0 is the erase mode, the one tab 1 selects; it replaces the magic mode set just
            // before initTabLayout was called.
            mEraseView.switchMode(0);

            simpleTabLayout.setOnTabSelectedListener(new TabSelectedListener());
            // Listeners are attached before the setProgress calls below, so those calls reach the
            // HoverView through them.
            sbOffset.setOnSeekBarChangeListener(new OffsetListener());
            sbEraseSize.setOnSeekBarChangeListener(new EraseSizeListener());
            sbAutoErasePortion.setOnSeekBarChangeListener(new MagicThresholdListener());

            // Reads the current mode, so it has to follow switchMode(0) to restore the erase size
            // rather than the repair size; it follows the default of 50 so a saved size wins.
            sbEraseSize.setProgress(50);
            resetCircleSize();
            // Pushed directly because setProgress does not notify the listener when the value does
            // not change.
            mEraseView.setEraseSize(sbEraseSize.getProgress());
            // Restores the offset saved by OffsetListener; since the mode is 0 here, setting it
            // also re-saves it through that listener.
            if (SharedPrefsss.contain(EraseActivity.this, "eraser_offset")) {
                sbOffset.setProgress(SharedPrefsss.getInt(EraseActivity.this, "eraser_offset"));
            }
            Log.e("TAG", "sb_offset:==>" + (sbOffset.getProgress() / 2));
            // Replaces the circle space of 20 set before initTabLayout with the slider's value,
            // whether restored or the layout default.
            mEraseView.setCircleSpace(sbOffset.getProgress());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Outside the try, so the magic threshold is reset to 0 even if the setup above throws.
        resetSeekBar();
    }

    /**
     * Offset changes reach the view only in erase mode (0) and repair mode, and in those modes
     * each change is saved under eraser_offset for the next start. In the other modes moving the
     * bar changes nothing in the view.
     */
    class OffsetListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e("OFFSET MODE", "" + mEraseView.getMode());
            if (mEraseView.getMode() == 0 || HoverView.UNERASE_MODE == mEraseView.getMode()) {
                mEraseView.setCircleSpace(progress);
                SharedPrefsss.save(EraseActivity.this, "eraser_offset", progress);
                Log.e("OFFSET", "" + progress);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    /**
     * Sends every size change to the HoverView in any mode; unlike the offset, the value is not
     * saved here.
     */
    class EraseSizeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mEraseView.setEraseSize(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private void initImageErase() {
        // isAlive is checked because adding a listener to an observer that is no longer alive
        // throws IllegalStateException.
        ViewTreeObserver viewTreeObserver = mainLayout.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener());

        }
    }

    class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // On API levels below JELLY_BEAN the whole body is skipped, so no HoverView is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Removed on the first call so setup runs once; otherwise the layout pass caused
                // by adding the HoverView would call this again and build another view.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                image_height = mainLayout.getMeasuredHeight();
                Log.e("TAG", "relative height view tree:==>" + image_height);
                Log.e("TAG", "isAlive baaar");
                setBitmapHeightAndWidth();
            }
        }
    }

    /**
     * Each tab shows an interstitial if needed, then sets the HoverView mode and which slider rows
     * show; INVISIBLE keeps a row's space, GONE removes it.
     */
    class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                case 0:
                    Utils.showInterstitialIfNeed(EraseActivity.this);
                    mEraseView.switchMode(HoverView.MAGIC_MODE);
                    // Magic mode starts again from threshold 0 each time this tab is chosen.
                    resetSeekBar();
                    txtTitleText.setText("Magic Erase");
                    llauto.setVisibility(View.VISIBLE);
                    lloffset.setVisibility(View.INVISIBLE);
                    llsize.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    Utils.showInterstitialIfNeed(EraseActivity.this);
                    mEraseView.switchMode(0);
                    txtTitleText.setText("Touch To Erase");
                    llauto.setVisibility(View.GONE);
                    lloffset.setVisibility(View.VISIBLE);
                    llsize.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Utils.showInterstitialIfNeed(EraseActivity.this);
                    mEraseView.switchMode(HoverView.UNERASE_MODE);
                    txtTitleText.setText("Touch To Repair");
                    llauto.setVisibility(View.GONE);
                    lloffset.setVisibility(View.VISIBLE);
                    llsize.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Utils.showInterstitialIfNeed(EraseActivity.this);
                    mEraseView.switchMode(HoverView.MOVING_MODE);
                    txtTitleText.setText("Touch To Zoom & Move");
                    llauto.setVisibility(View.GONE);
                    lloffset.setVisibility(View.VISIBLE);
                    llsize.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    Utils.showInterstitialIfNeed(EraseActivity.this);
                    // Mirror calls mirrorImage with no switchMode call and hides all three slider
                    // rows.
                    mEraseView.mirrorImage();
                    txtTitleText.setText("Mirror Effect");
                    llauto.setVisibility(View.GONE);
                    lloffset.setVisibility(View.GONE);
                    llsize.setVisibility(View.GONE);

                default:
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    /*restores the saved brush size for the erase or repair mode*/
    public void resetCircleSize() {
        // Depends on the view's current mode, so in magic or moving mode the bar is left
        // unchanged; a missing key also leaves it as is.
        if (SharedPrefsss.contain(EraseActivity.this, "eraser_size") && mEraseView.getMode() == 0) {
            sbEraseSize.setProgress(SharedPrefsss.getInt(EraseActivity.this, "eraser_size"));
        } else if (SharedPrefsss.contain(EraseActivity.this, "repair_size") && mEraseView.getMode() == HoverView.UNERASE_MODE) {
            sbEraseSize.setProgress(SharedPrefsss.getInt(EraseActivity.this, "repair_size"));
        }
    }

    public void initClickEvents() {
        txtUndo.setOnClickListener(new UndoClickListener());

        txtRedo.setOnClickListener(new RedoClickListener());
    }


    private void setBitmapHeightAndWidth() {
        // Only the post call is inside this try; anything thrown later inside run() is not caught
        // by this catch.
        try {
            final Bitmap source = StartingMainActivity.bitmap;

            mDensity = getResources().getDisplayMetrics().density;
            // 110 dp and 60 dp converted to pixels with truncation, for example 165 and 90 at
            // density 1.5.
            actionBarHeight = ((int) (110 * mDensity));
            bottombarHeight = ((int) (60 * mDensity));
            Log.e("TAG", "bottom bar height:==>" + lnvBottomLayout.getLayoutParams().height);
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The HoverView spans the full screen width and mainLayout's measured height,
                    // and the scaled bitmap is fitted inside that area.
                    viewWidth = getResources().getDisplayMetrics().widthPixels;
                    viewHeight = image_height;

                    // Height the bitmap would have at full screen width, using integer division: a
                    // 2000x1000 bitmap on a 1080-pixel screen gives 540, below an image_height of
                    // 1500, so HEIGHT becomes 540 and final_width ceil(540*2000/1000) = 1080.
                    int heightAtScreenWidth = (AppUtililities.getScreenWidth() * bitmap.getHeight()) / bitmap.getWidth();

                    // The smaller height fits both limits: with image_height 1500 and heightAtScreenWidth 1620,
                    // HEIGHT is 1500 and final_width is ceil(1500*2000/3000) = 1000.
                    if (heightAtScreenWidth <= image_height) {
                        ConstantImages.HEIGHT = heightAtScreenWidth;
                    } else if (heightAtScreenWidth > image_height) {
                        ConstantImages.HEIGHT = image_height;
                    }
                    /*width that keeps the bitmap's aspect ratio at the chosen height*/
                    final_width = (int) (Math.ceil(((float) ConstantImages.HEIGHT * bitmap.getWidth()) / (float) bitmap.getHeight()));
                    // Scaled without filtering, to exactly the size the HoverView is given.
                    bitmap = Bitmap.createScaledBitmap(source, final_width, ConstantImages.HEIGHT, false);
                    mEraseView = new HoverView(EraseActivity.this, bitmap, final_width, ConstantImages.HEIGHT, viewWidth, viewHeight);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mEraseView.setLayoutParams(layoutParams);

                    mainLayout.addView(mEraseView);

                    // Magic mode and a space of 20 are set first; initTabLayout then switches to
                    // mode 0 and replaces the space.
                    mEraseView.switchMode(HoverView.MAGIC_MODE);
                    mEraseView.setCircleSpace(20);
                    initTabLayout();
                }
            });
        } catch (Exception e) {
            Toast.makeText(EraseActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disabled buttons are dimmed to 30% alpha; this runs after every undo and redo.
     */
    public void updateUndoButton() {
        if (mEraseView.checkUndoEnable()) {
            Log.e("TAG", "updateUndoButton if");
            txtUndo.setEnabled(true);
            txtUndo.setAlpha(1.0f);
        } else {
            Log.e("TAG", "updateUndoButton else");
            txtUndo.setEnabled(false);
            txtUndo.setAlpha(0.3f);
        }
    }

    public void updateRedoButton() {
        if (mEraseView.checkRedoEnable()) {
            Log.e("TAG", "updateRedoButton if");
            txtRedo.setEnabled(true);
            txtRedo.setAlpha(1.0f);
        } else {
            Log.e("TAG", "updateRedoButton else");
            txtRedo.setEnabled(false);
            txtRedo.setAlpha(0.3f);
        }
    }

    public void resetSeekBar() {
        // setProgress(0) does not fire MagicThresholdListener when the bar is already at 0, so the
        // threshold is also set on the view directly.
        sbAutoErasePortion.setProgress(0);
        mEraseView.setMagicThreshold(0);
    }

    /**
     * Each progress step reruns the magic erase at the new threshold and redraws the view, so the
     * work repeats on every step while dragging.
     */
    class MagicThresholdListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mEraseView.setMagicThreshold(progress);
            mEraseView.getMode();
            mEraseView.magicEraseBitmap();
            mEraseView.invalidateView();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }


}
