/*
 * Builds a start intent from system properties and, if asked, starts a cloud server over a folder
 * and stores its address in each cloud service's preferences. It then picks the target activity by
 * explicit class, by resolving the action, or from the package's launcher entry. Activities are
 * started in a chain of at most five hops, idling the main looper after each one so that posted
 * forwards are recorded. Finally it prints the visible texts of the last activity's window and
 * renders that window to a PNG.
 */
package com.velvatra.esfile.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way Android does, with Robolectric as the host (not part of the test run;
 * see README): -Dstart.activity (class, default: resolved from the action, else the launcher),
 * -Dstart.action, -Dstart.data, -Dstart.type, -Dstart.extras=k=v,k2=v2, -Dstart.cloud=folder (the
 * cloud services' replacement over that folder, for the first account of each). Prints the
 * visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        String action = System.getProperty("start.action");
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        if (action != null) intent.setAction(action);
        // Data and type are set in one call because setData clears the type and setType clears the
        // data, so setting them one after the other would keep only the last.
        if (data != null && type != null) intent.setDataAndType(Uri.parse(data), type);
        else if (data != null) intent.setData(Uri.parse(data));
        else if (type != null) intent.setType(type);
        String extras = System.getProperty("start.extras");
        if (extras != null) {
            for (String pair : extras.split(",")) {
                // The limit of 2 keeps any further "=" in the value: "a=b=c" gives key "a" and
                // value "b=c", and a bare "flag" gets the empty string.
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String cloudFolder = System.getProperty("start.cloud");
        if (cloudFolder != null) {
            String server = new cloud.CloudServer(new File(cloudFolder)).start();
            for (String prefs : new String[]{"DropboxPrefs", "GoogleDrivePrefs", "OneDrivePrefs", "BoxPrefs"}) {
                // commit() writes synchronously, so the address is stored before the first
                // activity reads these preferences.
                context.getSharedPreferences(prefs, 0).edit().putString("server_0", server).commit();
            }
            System.out.println("CLOUD " + server + " serves " + cloudFolder);
        }
        String activity = System.getProperty("start.activity");
        if (activity != null) {
            // A leading dot is prefixed with the package name, so ".activity.MainActivity" becomes
            // the app's package followed by that suffix.
            intent.setComponent(new ComponentName(context, activity.startsWith(".") ? context.getPackageName() + activity : activity));
        } else if (action != null) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalArgumentException("no activity takes " + intent);
            // The first match wins when several activities accept the intent.
            intent.setClassName(context, found.get(0).activityInfo.name);
        } else {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Only the component is taken from the launcher intent; the main action and launcher
            // category are added so the activity sees a start from the home screen.
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(launcher.getComponent());
        }
        Activity current = null;
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            System.out.println("START " + intent);
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(current).getNextStartedActivity();
            // A started activity is followed only if it is in this package and the current one is
            // finishing; an activity that forwards and stays open ends the chain at itself.
            intent = next != null && next.getComponent() != null
                    && context.getPackageName().equals(next.getComponent().getPackageName()) && current.isFinishing() ? next : null;
        }
        System.out.println("SHOWN " + current.getClass().getName() + (current.isFinishing() ? " (finished)" : ""));
        View decor = current.getWindow().getDecorView();
        printTexts(decor);
        // An unlaid-out window falls back to 720x1280, which is the 360dp x 640dp qualifier at
        // xhdpi (2x); it is then measured and laid out exactly so that drawing has content.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 720, h = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", "start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("PNG " + out.getAbsolutePath());
    }

    static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
