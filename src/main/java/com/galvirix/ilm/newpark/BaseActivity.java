package com.galvirix.ilm.newpark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;

import java.io.File;
import java.io.IOException;

/**
 * Base of the app's inner screens: toolbar set-up, the font-awesome typeface for the header
 * buttons, logout, and the R.menu.main options menu with the online and pending-upload icons.
 */
public class BaseActivity extends AppCompatActivity {

    protected TextView callButton;
    protected TextView locationButton;
    protected Typeface typeface;
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf");
    }

    /**
     * The status icons are redrawn when S-QUEUE sends ACTION_BAR and when connectivity changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidateOptionsMenu();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BAR");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    protected void setUpActionBar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Removes this device at the server (CommonFunctions.logout, which reads the stored user, so
     * it goes first), deletes the stored user, queues and preferences (SessionManager.logout) and
     * the FCM token, then starts over from MainActivity, which shows login.
     */
    protected void logout() {
        new CommonFunctions(this).logout();
        SessionManager.getInstance(this).logout();
        // SessionManager.logout keeps the MudEngineer rows, which the next login would otherwise
        // find first.
        MudEngineer.deleteAll(MudEngineer.class);
        try {
            InstanceID.getInstance(this).deleteToken(getResources().getString(R.string.project_id), "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * home_screen is hidden here; screens that offer it make it visible in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.home_screen).setVisible(false);
        MenuItem item = menu.findItem(R.id.online);
        if (SessionManager.isOnline(this)) {
            item.setIcon(getResources().getDrawable(R.drawable.icon_online));
            item.setTitle(R.string.online);
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.icon_offline));
            item.setTitle(R.string.offline);
        }
        return true;
    }

    /**
     * The transfer icon turns red while any ServerEvent or ServerImageEvent waits to be sent.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Drawable icon = menu.findItem(R.id.trans_status).getIcon();
        if (icon != null) {
            Drawable drawable = icon.mutate();
            if (ServerEvent.count(ServerEvent.class) > 0 || ServerImageEvent.count(ServerImageEvent.class) > 0) {
                drawable.setColorFilter(getResources().getColor(R.color.galvirix_red), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.home_screen:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            case R.id.online:
            case R.id.trans_status:
                invalidateOptionsMenu();
                return true;
            case R.id.share_log:
                shareLog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shares the app log, Galvirix_ILM/ILM.txt on external storage, through the FileProvider.
     */
    private void shareLog() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Galvirix_ILM", "ILM.txt");
        Uri uri = FileProvider.getUriForFile(this, "com.galvirix.ilm.newpark.provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, "ILM Log file ");
        share.putExtra(Intent.EXTRA_TEXT, "Here attaching ILM Log file");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Share"));
    }
}
