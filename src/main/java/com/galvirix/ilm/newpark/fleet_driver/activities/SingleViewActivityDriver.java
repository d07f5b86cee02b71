/*
 * Shows one Base64-encoded image, passed in the "imageString" extra, full size in the middle of
 * the screen with an up arrow to go back. It inherits DriverHomeActivity's setup and menu, sets
 * TExceptionHandler as the default uncaught exception handler, then decodes the string and sets
 * the bitmap on the ImageView.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;

public class SingleViewActivityDriver extends DriverHomeActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setContentView(R.layout.single_view);
        // Only the title is set under the null check.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.image));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = (ImageView) findViewById(R.id.SingleView);
        String imageString = getIntent().getStringExtra("imageString");

        // Base64 text becomes JPEG or other image bytes, which BitmapFactory decodes; bytes it
        // cannot decode give null, and the ImageView then shows nothing.
        byte[] imageByteArray = Base64.decode(imageString, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // 50 pixels of padding on each side keep the image off the screen edges.
        imageView.setPadding(50, 50, 50, 50);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(image);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Disable or Enable menu buttons here (if you wish)*/
        (menu.findItem(R.id.home_screen)).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

}
