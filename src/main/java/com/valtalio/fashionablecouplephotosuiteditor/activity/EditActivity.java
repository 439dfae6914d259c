/*
 * Builds the result screen from edit_activity and puts the static StartingMainActivity.bitmap into
 * its image view once, at creation, so that field must already hold the picture when this screen
 * opens.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.valtalio.fashionablecouplephotosuiteditor.R;

/**
 * Shows the erased result that EraseActivity left in StartingMainActivity.bitmap.
 */
public class EditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);
        ((ImageView) findViewById(R.id.imgResult)).setImageBitmap(StartingMainActivity.bitmap);
    }
}
