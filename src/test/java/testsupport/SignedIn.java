package testsupport;

import android.app.Application;
import android.os.Build;

import cloud.LockCloud;
import com.example.evvoro.guoxinkeji.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import until.PhoneSIMUUID;

/** alice (password "pw", 爱丽丝) on a fresh stub cloud, signed in on this phone: where most job tests start. */
public final class SignedIn {

    private SignedIn() {
    }

    /** The phone info MainActivity compares with the cloud's to tell another phone's login. */
    public static String phone() {
        return Build.MODEL + "," + Build.VERSION.RELEASE + "," + PhoneSIMUUID.GetSIMUUID(RuntimeEnvironment.getApplication());
    }

    /** A fresh cloud holding alice, last logged in from this phone. */
    public static void aliceOnTheCloud() {
        LockCloud.start();
        LockCloud.reset();
        LockCloud.addUser("alice", "pw", "爱丽丝").phone_info = phone();
    }

    /** Saves alice's login, starts MainActivity and returns once its sync is parsed. */
    public static ActivityController<MainActivity> mainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user", 0).edit().putString("username", "alice").putString("password", "pw").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> app.getSharedPreferences("user", 0).contains("alice")); // the nicknames are the sync's last write
        return main;
    }
}
