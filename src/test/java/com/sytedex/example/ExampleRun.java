package com.sytedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytedex.SanjinUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the example host under Robolectric and prints what its user would see. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test public void run() throws Exception {
        // The device's part: its id, and the installed app's version code.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(7);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 50 && (ExampleActivity.fetched == null || SanjinUpdateManager.lastRaw().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getShownDialogs().isEmpty()) System.out.println("(no dialog)");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("== dialog ==");
            print(d.getWindow().getDecorView());
        }
        System.out.println("fetchRaw: " + ExampleActivity.fetched);
        System.out.println("lastRaw: " + SanjinUpdateManager.lastRaw());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
