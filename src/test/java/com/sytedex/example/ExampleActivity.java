package com.sytedex.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.sytedex.SanjinUpdateManager;

/** Example host app: at launch it runs the update check, and fetches the raw answer as a debug screen would. */
public class ExampleActivity extends Activity {

    static volatile String fetched;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        int versionCode = 0;
        try { versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException ignore) {}
        SanjinUpdateManager.check(this, deviceId, getPackageName(), versionCode);
        SanjinUpdateManager.fetchRaw(deviceId, getPackageName(), versionCode,
                (raw, err) -> fetched = raw != null ? raw : "error: " + err);
        System.out.println("host " + getPackageName() + " version " + versionCode + " device " + deviceId);
    }
}
