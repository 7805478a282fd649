/*
 * Checks the two ways the app starts under Robolectric: the launcher intent, and a VIEW intent
 * handed to the launch activity.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velvatra.esfile.fileexplorer.activity.LaunchActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsMainActivityOnHome() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launcher entry must resolve to MainActivity, and the application object
        // must be the app's own class, which EventBus holds as its context.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof FileManagerApp);
        assertSame(RuntimeEnvironment.getApplication(), EventBus.getInstance().getContext());

        // setup runs the lifecycle through to resumed, after which the toolbar, the drawer and the
        // home grid must be present.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
    }

    @Test
    public void viewIntentThroughLaunchActivityReachesMainActivity() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        dir.mkdirs();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, view).setup().get();
        // LaunchActivity must forward the same action and data to MainActivity and finish itself.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.fromFile(dir), next.getData());
        assertTrue(launch.isFinishing());
    }
}
