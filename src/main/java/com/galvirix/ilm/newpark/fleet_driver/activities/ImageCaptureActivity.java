/*
 * Attaches a photo to a shipment event, reading the shipment, stop and event context from intent
 * extras and requesting storage and camera permissions. onActivityResult takes either a camera
 * result from pictureImagePath or a gallery pick resolved through MediaStore. It downsamples the
 * image with decodeFile, shows it, and keeps a Base64 JPEG in imageByteArrayString at the
 * compression quality stored in AppPreferences. pictureImagePath is saved in onSaveInstanceState
 * and read back in onRestoreInstanceState, so it lasts across activity recreation.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.Manifest;
import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Shipment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageCaptureActivity extends BaseActivity
{
    private String eventName, eventCode;
    private String shipmentId,definitionCode,address;
    private ImageView image;
    /**
     * Holds the most recent Base64 JPEG; each successful result replaces it.
     */
    private String imageByteArrayString;
    private String pictureImagePath;
    /**
     * Read with getInt, so a missing extra gives 0.
     */
    private Integer stopNumber;
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery picks.
     */
    private static final int REQUEST_CAMERA = 123;
    private static final int SELECT_FILE = 2;


    /**
     * Returns a new bitmap rotated by angle degrees with filtering; callers must use the returned
     * bitmap, as source is not changed.
     */
    public static Bitmap rotateImage(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bm=Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return bm;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        // If any permission is missing, all three are requested together with request code 1, and
        // setup continues without waiting for the answer.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions( this,  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},1);
        }

        setContentView( R.layout.image_capture_layout);

        image  = (ImageView) findViewById( R.id.imageview);

        Intent i= getIntent();
        if(i!=null)
        {
            // getExtras must be non-null here; missing string keys simply give null fields.
            definitionCode = i.getExtras().getString("documentDefinitionCode");
            address = i.getExtras().getString("address");
            shipmentId = i.getExtras().getString("shipmentId");
            eventCode = i.getExtras().getString("eventCode");
            TLog.d( "ImageIssue", "EventCode : " +eventCode );
            eventName = i.getExtras().getString("eventName");
            stopNumber = i.getExtras().getInt("stopNumber");
        }
        setUpActionBar( (Toolbar)findViewById( R.id.toolbar),eventName);
        Shipment shipment;
        // Needs a Shipment row for shipmentId, otherwise get(0) throws and the activity fails
        // during creation.
        shipment = Shipment.find( Shipment.class, "shipment_id=?",shipmentId ).get(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK)
        {
            TLog.d("ImageCaptureActivity", "pictureImagePath" +pictureImagePath);
            // The path comes from a field that is restored from saved state, so it survives the
            // activity being recreated while the camera is in front. Without a path there is no
            // photo file to read.
            if (pictureImagePath == null)
                return;
            Bitmap bitmap = decodeFile(new File(pictureImagePath));
            if (bitmap == null)
                return;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            // The quality comes from preferences and is meant to be the 0 to 100 value
            // Bitmap.compress takes. The bytes encoded are the downsampled bitmap, not the
            // original photo file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance(this).getInt("IMAGE_COMPRESSION_PERCENTAGE"), bytearrayoutputstream);
            rotateImage(bitmap,0);
            image.setImageBitmap(bitmap);
            image.setVisibility( View.VISIBLE );
            // Base64.DEFAULT wraps the output with line breaks, so the stored string holds
            // newlines.
            imageByteArrayString = Base64.encodeToString(bytearrayoutputstream.toByteArray(), Base64.DEFAULT);
        }
        else if(requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK)
        {
            Uri selectedImageUri = data.getData();
            TLog.e("imageSelected",selectedImageUri.toString());
            String[] projection = { MediaStore.MediaColumns.DATA };
            // loadInBackground runs synchronously on the calling thread, which here is the main
            // thread; the DATA column resolves the picked URI to a file path.
            CursorLoader cursorLoader = new CursorLoader(this, selectedImageUri, projection, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();
            if (cursor == null)
                return;
            String selectedImagePath = null;
            try {
                // A provider without a DATA column makes this throw IllegalArgumentException; the
                // finally block still closes the cursor.
                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                if (cursor.moveToFirst())
                    selectedImagePath = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
            if (selectedImagePath == null)
                return;

            Bitmap bitmap2 = decodeFile( new File(selectedImagePath) );
            if (bitmap2 == null)
                return;
            image.setVisibility( View.VISIBLE );
            image.setImageBitmap(bitmap2);

            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bitmap2.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance(this).getInt("IMAGE_COMPRESSION_PERCENTAGE"), bytearrayoutputstream);
            imageByteArrayString = Base64.encodeToString(bytearrayoutputstream.toByteArray(), Base64.DEFAULT);
        }

        // Any cancelled result shows the retry toast, whatever its request code.
        if (resultCode == RESULT_CANCELED)
            Toast.makeText( this,getResources().getString(R.string.capture_image_again), Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes a file in two passes: the first reads only the dimensions, and the second decodes at
     * a power-of-two sample size. Returns null when the file cannot be opened.
     */
    public Bitmap decodeFile(File f)
    {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            // Halve the sample size while both sides stay at least REQUIRED_SIZE pixels
            final int REQUIRED_SIZE=200;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // If the file is not an image, outWidth and outHeight are -1, the loop stops at once
            // with scale 1, and the second decode returns null.
            while(true){
                if(width_tmp/scale/2<REQUIRED_SIZE || height_tmp/scale/2<REQUIRED_SIZE)
                    break;
                scale*=2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            try (FileInputStream in2 = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in2, null, o2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The path is stored before super so it goes into the same bundle that
        // onRestoreInstanceState later reads.
        savedInstanceState.putString("photopath", pictureImagePath);
        TLog.d("pictureImagePath save", "path" + pictureImagePath);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The key is checked so a bundle without a saved path leaves the field as it is.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("photopath"))
            {
                pictureImagePath = savedInstanceState.getString("photopath");
                TLog.d("pictureImagePath rest", "path" + pictureImagePath);
            }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
