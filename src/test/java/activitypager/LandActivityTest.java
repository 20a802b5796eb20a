/*
 * Tests the login screen against LockCloud, where each test starts with the account alice01 owning
 * lock LOCK01. A correct login starts MainActivity and stores the user, and that activity's sync
 * then fills the "value" preferences. Wrong or too-short credentials are refused with toasts, and
 * saved credentials skip the form.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.started;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class LandActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void cloud() {
        LockCloud.start();
        LockCloud.reset();
        LockCloud.addUser("alice01", "secret123", "爱丽丝");
        LockCloud.addLock("LOCK01", "00112233445566778899aabbccddeeff", 201, "alice01", "前门");
    }

    /**
     * Builds a new LandActivity for every attempt, fills both fields and taps the login button;
     * the screen is returned for checks on what it started.
     */
    private LandActivity logIn(String name, String password) {
        LandActivity land = Robolectric.buildActivity(LandActivity.class).setup().get();
        ((EditText) land.findViewById(R.id.user)).setText(name);
        ((EditText) land.findViewById(R.id.pwd)).setText(password);
        land.findViewById(R.id.land).performClick();
        return land;
    }

    @Test
    public void anAccountOnTheCloudLogsInAndItsLocksAreSynced() {
        LandActivity land = logIn("alice01", "secret123");
        // A successful login finishes LandActivity and stores both the username and the nickname
        // from the cloud.
        Intent next = started(land, MainActivity.class);
        assertTrue(land.isFinishing());
        SharedPreferences user = app.getSharedPreferences("user", Context.MODE_PRIVATE);
        assertEquals("alice01", user.getString("username", null));
        assertEquals("爱丽丝", user.getString("nickname", null));

        // MainActivity is built from the intent LandActivity started. Its sync must write the id
        // under "0", the key under the id, and the name under the id followed by "0", here
        // "LOCK010".
        Robolectric.buildActivity(MainActivity.class, next).setup();
        SharedPreferences value = app.getSharedPreferences("value", Context.MODE_PRIVATE);
        Wait.until(() -> "前门".equals(value.getString("LOCK010", null)));
        assertEquals("LOCK01", value.getString("0", null));
        assertEquals("00112233445566778899aabbccddeeff", value.getString("LOCK01", null));
    }

    @Test
    public void wrongOrTooShortCredentialsAreRefused() {
        LandActivity land = logIn("alice01", "wrongpass");
        // A wrong password needs the cloud's answer, so the test waits for it, and no activity may
        // be started.
        Wait.until(() -> app.getString(R.string.yonghuminghuozhemimabuzhengque).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(land).getNextStartedActivity());

        // The short name "ali" and the six-character password "123456" are each refused right
        // after the click, without waiting.
        logIn("ali", "secret123");
        assertEquals(app.getString(R.string.qingshuruzhengqueyonghuminghemima), ShadowToast.getTextOfLatestToast());
        // Both refusals show the same text, so the toast is reset to make sure the second one is
        // really shown.
        ShadowToast.reset();
        logIn("alice01", "123456");
        assertEquals(app.getString(R.string.qingshuruzhengqueyonghuminghemima), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCredentialsSkipToTheMainScreen() {
        // Saved credentials alone must take LandActivity straight to MainActivity.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("username", "alice01").putString("password", "secret123").commit();
        LandActivity land = Robolectric.buildActivity(LandActivity.class).setup().get();
        started(land, MainActivity.class);
        assertTrue(land.isFinishing());
    }
}
