package com.garvador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;

/**
 * Shows the receipt picture whose full path comes in the extra image_file, or the MediaStore
 * picture of the same name.
 */
public class DisplayPicture extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        ImageView picture = new ImageView(this);
        setContentView(picture);
        ExpenseUtil2.setupInsets(this);

        File file = new File(getIntent().getStringExtra("image_file"));
        setTitle(file.getName());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // From Android 11 on, receipts are kept in MediaStore under the same display name.
        if (bitmap == null) {
            try {
                Uri uri = ExpenseUtilMediaStorage.getUriFromDisplayName(this, file.getName());
                InputStream in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
