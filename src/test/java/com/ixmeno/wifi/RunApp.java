package com.ixmeno.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: starts the app as a launcher and a user would under Robolectric and prints each screen.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // the launcher resolves the app's MAIN/LAUNCHER activity and starts it
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo oInfo = app.getPackageManager().resolveActivity(oLaunch, 0);
        oLaunch.setClassName(app, oInfo.activityInfo.name);
        Activity oScreen = Robolectric.buildActivity(activityClass(oLaunch), oLaunch).setup().get();
        show(oScreen);

        // the system starts the services the app asks for
        for (Intent oService; (oService = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cService = (Class<? extends Service>) Class.forName(oService.getComponent().getClassName());
            Robolectric.buildService(cService, oService).create().startCommand(0, 1);
            System.out.println("== service started: " + cService.getSimpleName());
        }

        // the start chain runs until the app opens its next screen
        Intent oNext = null;
        long nEnd = System.currentTimeMillis() + 30000;
        String sLast = "";
        while (oNext == null && System.currentTimeMillis() < nEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            String sToast = ShadowToast.getTextOfLatestToast();
            if (sToast != null && !sToast.equals(sLast)) System.out.println("   toast: " + (sLast = sToast));
            oNext = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (oNext == null) {
            System.out.println("== no next screen after 30 s");
            show(oScreen);
            return;
        }
        System.out.println("== " + oScreen.getClass().getSimpleName() + " finishing=" + oScreen.isFinishing()
                + ", starts " + oNext.getComponent().getClassName());

        Activity oMap = Robolectric.buildActivity(activityClass(oNext), oNext).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(oMap);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent oIntent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
    }

    /** Prints the screen's title, its visible texts and controls, and an open dialog. */
    private static void show(Activity oActivity) {
        System.out.println("== screen " + oActivity.getClass().getSimpleName() + ", title \"" + oActivity.getTitle() + "\"");
        dump(oActivity.getWindow().getDecorView(), "   ");
        Dialog oDialog = ShadowDialog.getLatestDialog();
        if (oDialog != null && oDialog.isShowing()) {
            System.out.println("   dialog:");
            dump(oDialog.getWindow().getDecorView(), "      ");
        }
    }

    private static void dump(View oView, String sIndent) {
        if (oView.getVisibility() != View.VISIBLE) return;
        String sId = "";
        try {
            if (oView.getId() > 0) sId = " #" + oView.getResources().getResourceEntryName(oView.getId());
        } catch (RuntimeException e) {
            sId = "";
        }
        String sKind = oView.getClass().getSimpleName();
        if (oView instanceof Toolbar) {
            System.out.println(sIndent + "toolbar" + sId + ": \"" + ((Toolbar) oView).getTitle() + "\"");
        } else if (oView instanceof TextView) {
            CharSequence sText = ((TextView) oView).getText();
            boolean bControl = oView.isClickable() || oView instanceof Checkable;
            if (bControl || sText.length() > 0)
                System.out.println(sIndent + (bControl ? "control " + sKind : "text") + sId + ": \"" + sText + "\""
                        + (oView instanceof Checkable ? " checked=" + ((Checkable) oView).isChecked() : ""));
        } else if (oView.isClickable() || !(oView instanceof ViewGroup) && !sId.isEmpty()) {
            System.out.println(sIndent + (oView.isClickable() ? "control " : "view ") + sKind + sId);
        }
        if (oView instanceof ViewGroup) {
            ViewGroup oGroup = (ViewGroup) oView;
            for (int i = 0; i < oGroup.getChildCount(); i++) dump(oGroup.getChildAt(i), sIndent);
        }
    }
}
