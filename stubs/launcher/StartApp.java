/*
 * Stand-in for the phone's launcher, with Robolectric as the Android host: it installs the MDM
 * agent stand-in, starts the app the way Android does (the application class, then the activity
 * that the manifest names for MAIN/LAUNCHER) and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import mdm.agent.MdmAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MdmAgent agent = MdmAgent.install(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + app.getClass().getName() + ", then " + launcher.getName());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println("The MDM agent registered: " + agent.registered);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
