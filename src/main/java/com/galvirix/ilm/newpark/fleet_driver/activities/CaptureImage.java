package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.content.Intent;

/**
 * Callback from ImageRecyclerAdapter to the screen that hosts it.
 */
public interface CaptureImage {

    void captureAndSaveImage(String documentDefinitionCode);

    void startActivityResult(Intent intent, int requestCode);
}
