/*
 * Initialises process-wide libraries once when the app process starts, and offers two static
 * helpers. onCreate records the package name for getAppPackageName and starts TestFlight with the
 * token constant. It then sets up the image loader with one placeholder avatar for loading, empty
 * and failed images, plus disk and memory caching. Finally it deletes queued HTTP requests that
 * MFHttpUtils classes as low persistence and initialises the Facebook SDK.
 */
package com.dorbetor.megafleet;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.testflightapp.lib.TestFlight;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;

public class MegaFleetApplication extends Application {

    /**
     * Null until onCreate runs, so getAppPackageName returns null before that.
     */
    private static String packageName_;
    public static String TEST_FLIGHT_APP_TOKEN = "YOUR_TESTFLIGHT_APP_TOKEN";

    @Override
    public void onCreate() {
        super.onCreate();
        packageName_ = getPackageName();

        TestFlight.takeOff(this, TEST_FLIGHT_APP_TOKEN);

        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_no_avatar)
                .showImageForEmptyUri(R.drawable.img_no_avatar)
                .showImageOnFail(R.drawable.img_no_avatar)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .build();
        ImageLoaderConfiguration conf = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(opts)
                .build();
        ImageLoader.getInstance().init(conf);

        // Runs on every process start, before any activity.
        MFHttpUtils.deleteRequestsWithLowPersistenceLevelOnApplicationOnCreate(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Shows a long toast in the given context.
     */
    public static void showNoteYetImplementedToast(Context context) {
        Toast.makeText(context, "Not yet implemented", Toast.LENGTH_LONG).show();
    }

    public static String getAppPackageName() {
        return packageName_;
    }
}
