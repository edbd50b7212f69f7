/*
 * Hosts the C820 camera scanner screen: SocketCamC820View does the decoding and a
 * SocketCamC820Manager coordinates it with the capture engine. onCreate takes the extras and
 * engine from the base class, inflates the layout, binds the view to the device handle and passes
 * view, handle, mode, engine and saved state to the manager; the lifecycle callbacks are then
 * forwarded to that manager. Each decoded read blinks the border on the UI thread. On Android 10
 * and later a popup menu offers about, survey and an upgrade path that opens a companion app by
 * deep link, with a store fallback when that launch fails.
 */
package com.belvomex.capture.socketcam.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.client.SocketCamC820Manager;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.utilities.Utilities;

import java.util.UUID;

public class SocketCamC820Activity extends SocketCamBaseActivity {

    private static final String TAG = SocketCamC820Activity.class.getSimpleName();

    SocketCamC820View socketCamView;
    SocketCamC820Manager socketCamManager;
    AlertDialog upgradeCompanionDialog, launchCompanionDialog;

    /**
     * The blink is posted with runOnUiThread because view animation must start on the main thread,
     * whatever thread the manager calls from.
     */
    SocketCamC820Manager.DataDecodedListener dataDecodedListener = new SocketCamC820Manager.DataDecodedListener() {
        @Override
        public void onDataDecoded() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blinkBorderView();
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before setContentView and initUI so that deviceHandle, the mode flag and
        // captureEngine are set when the view and manager are built.
        init();
        setContentView(R.layout.activity_socketcam_c820);
        initUI();

        socketCamView = findViewById(R.id.barcode_scanner);
        // The view is bound to the handle before the manager is created with that same handle.
        socketCamView.setupDecoderForDeviceHandle(deviceHandle);

        // savedInstanceState is null on first launch; it is passed through for the manager to
        // restore from.
        socketCamManager = new SocketCamC820Manager(this,savedInstanceState, socketCamView, deviceHandle, isScanContinuousMode,captureEngine);
        socketCamManager.setDataDecodedListener(dataDecodedListener);
        //Turn flash off by default
        socketCamView.setTorchOff();

        // Below Android 10 the menu button is hidden, so the upgrade, about and survey entries are
        // reachable only from API 29 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ImageButton btnMenu = findViewById(R.id.btn_menu);
            btnMenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected CaptureEngine getCaptureEngine() {
        return CaptureEngineC820.getInstance();
    }

    @Override
    protected void setFlash(boolean isFlashEnabled) {
        if (isFlashEnabled) {
            socketCamView.setTorchOn();
        } else {
            socketCamView.setTorchOff();
        }
    }

    @Override
    protected void cancelDecode() {
        // This null check, and those in the lifecycle methods, skip forwarding when no manager was
        // created.
        if(socketCamManager!=null) socketCamManager.onDataScanCanceled();
    }

    @Override
    protected String getCamDeviceName() {
        return getString(R.string.socketcam_c820);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(socketCamManager!=null) socketCamManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(socketCamManager!=null) socketCamManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // Besides shutting down the manager, open dialogs are dismissed so they are not left
        // attached to a destroyed window.
        super.onDestroy();
        if(socketCamManager!=null) socketCamManager.onDestroy();
        if(upgradeCompanionDialog!=null) upgradeCompanionDialog.dismiss();
        if(launchCompanionDialog!=null) launchCompanionDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the manager add its own state to the Bundle it later receives in onCreate.
        if(socketCamManager!=null) socketCamManager.onSaveInstanceState(outState);
    }

    /**
     * Public and taking a View so it can be bound as a click handler; the tapped view anchors the
     * popup.
     */
    public void onMenuButton(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.upgrade_socketcam_c820_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_upgrade) {
                    showDialog();
                } else if(id == R.id.menu_about) {
                    launchAbout();
                } else if(id == R.id.menu_survey){
                    launchSurvey();
                } else {
                    Log.w(TAG, "Unknown menu item");
                }
                // Returns true for every item, unknown ones included, so each click counts as
                // handled.
                return true;
            }
        });

        popup.show();
    }

    private void launchCompanion() {
        try {
            // package name
            String packageName = this.getPackageName();
            // appId is android: followed by this app's package name, for example
            // android:com.example.app.
            String appId = String.format("android:%s", packageName);
            // A new random UUID is drawn on each launch, so every request carries a different
            // deviceProviderId.
            String deviceProviderId = "hw:" + UUID.randomUUID().toString();

            String uriParams = new StringBuffer()
                    .append("appId=").append(appId).append("&")
                    .append("deviceProviderId=").append(deviceProviderId).append("&")
                    .append("sdkToken=").append(Utilities.getSdkToken(this)).append("&")
                    .append("sdkVersion=").append(Utilities.getSdkVersion(this))
                    .toString();

            Intent launchInSktCompanion =  new Intent(Intent.ACTION_VIEW);
            // The request is sent to the companion through its custom URI scheme, and this screen
            // closes only if startActivity returns normally.
            launchInSktCompanion.setData( Uri.parse("sktcompanion://entitlements/c860?" + uriParams) );

            startActivity(launchInSktCompanion);
            finish();
        } catch(Exception e) {
            // Any failure, such as no app handling the scheme, leads to the prompt to install or
            // update the companion.
            showCompanionUpgradeDialog();
        }
    }

    /**
     * Open the companion app's store page in a market app if one is available, else in the web browser.
     */
    private void upgradeCompanion() {
        String companionPackage = "com.belvomex.companion";
        Uri uri = Uri.parse("market://details?id=" + companionPackage);
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Checks that some app can handle the market link before launching it, because starting an
        // Intent that has no handler throws.
        boolean installed = (getPackageManager().queryIntentActivities(goMarket, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);

        if (installed) {
            startActivity(goMarket);
            return;
        }

        // Market is not installed, call web browser
        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + companionPackage);
        Intent goPlayStore = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goPlayStore);
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title);
        builder.setMessage(R.string.popup_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Notify that the user has moved to the companion app for the upgrade
                Intent i = new Intent("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME");
                // The local broadcast reaches only receivers registered in this process, and it is
                // sent before the companion launch, which may finish this activity.
                LocalBroadcastManager.getInstance(SocketCamC820Activity.this).sendBroadcast(i);
                launchCompanion();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept in a field so that onDestroy can dismiss it.
        launchCompanionDialog = builder.create();
        launchCompanionDialog.show();
    }

    public void showCompanionUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title);
        builder.setMessage(R.string.error_companion_version);
        // Shown when the companion launch fails; Upgrade sends the user to the companion's store
        // page.
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upgradeCompanion();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        upgradeCompanionDialog  = builder.create();
        upgradeCompanionDialog .show();
    }
}
