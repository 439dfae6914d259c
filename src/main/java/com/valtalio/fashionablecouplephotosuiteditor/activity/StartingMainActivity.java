/*
 * Opens the system picker for an image, copies the chosen item into a cache file, decodes it, and
 * turns it by the angle ExifUtils reads from that file. It then stores the upright picture in the
 * static bitmap and starts EraseActivity. A failure while reading or decoding shows its message in
 * a toast, and the app stays on this screen.
 */
package com.valtalio.fashionablecouplephotosuiteditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.valtalio.fashionablecouplephotosuiteditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start screen: picks a photo from the gallery and hands it, upright, to EraseActivity
 * through the shared static field.
 */
public class StartingMainActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;

    /**
     * Shared between screens: this screen sets it before EraseActivity opens, and EditActivity
     * reads the result from it.
     */
    public static Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting_main_activity);

        findViewById(R.id.btnPickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI are ignored, and bitmap
        // keeps its old value.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // ExifUtils reads a file path, so the picked photo is copied into the cache first.
            File file = new File(getCacheDir(), "picked.jpg");
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();

            Bitmap picked = BitmapFactory.decodeFile(file.getPath());
            if (picked == null) {
                // decodeFile returns null for content it cannot decode, and throwing IOException
                // sends that case to the toast below.
                throw new IOException("Not an image");
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(ExifUtils.getExifRotation(file.getPath()));
            // Builds a turned copy; for example, a 60 by 30 photo tagged 90 degrees comes out 30
            // by 60, and the final true filters pixels during the turn.
            bitmap = Bitmap.createBitmap(picked, 0, 0, picked.getWidth(), picked.getHeight(), matrix, true);
            startActivity(new Intent(this, EraseActivity.class));
        } catch (IOException e) {
            Toast.makeText(this, "" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
