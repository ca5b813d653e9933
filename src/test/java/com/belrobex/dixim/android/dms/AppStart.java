/*
 * Runs a first launch with no device key in place: it sets up the host, starts DmsActivity, lets
 * the main looper finish the autostart, then prints the preference tree, service state, UDN,
 * description URL and the activation intent that was started. It then lays out the window at
 * 480×800, draws it into a bitmap and writes target/start-screen.png. Nothing is asserted, but the
 * run fails with a NullPointerException if no activity was started for a result.
 */
package com.belrobex.dixim.android.dms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): launches DmsActivity on the host with no device key anywhere, and shows
 * what the screen shows: the server stops at the device-key check and the app opens the
 * controller's activation screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DmsService service = AndroidHost.setUp();
        DmsActivity activity = Robolectric.buildActivity(DmsActivity.class).setup().get();
        // The autostart is posted to the main looper, so the state read below is only final after
        // this idle.
        AndroidHost.idle();

        print(activity.getPreferenceScreen(), "");
        IDmsService binder = IDmsService.Stub.asInterface(service.onBind(null));
        System.out.println("state: " + binder.getState() + (DmsService.isRunning() ? " (running)" : ""));
        System.out.println("UDN: " + binder.getUdn());
        System.out.println("description URL: " + binder.getDeviceDescriptionUrl());
        Intent activation = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("activation screen: " + activation.getComponent().flattenToShortString()
                + ", deviceKey=" + activation.getStringExtra("deviceKey"));

        View root = activity.getWindow().getDecorView();
        // the paused clock leaves state drawables mid-animation: show their end state
        root.jumpDrawablesToCurrentState();
        // EXACTLY specs fix the window at 480×800 whatever its content asks for; layout must
        // follow measure, otherwise the root keeps a zero size and draw paints nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and indents each nested group by two more spaces; a summary is
     * appended after a dash only when it is not null.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : " — " + p.getSummary()));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
