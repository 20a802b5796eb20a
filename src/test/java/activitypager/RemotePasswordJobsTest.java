/*
 * Tests adding a remote password through the fake cloud. setUp registers two users, a lock owned
 * by the first that is linked both ways to a gateway, and a key to that lock for the second. The
 * first test signs in the owner, syncs, opens the lock's remote-password web page, fills
 * AddLongPwd with a name, a random password and a range, and checks the stored record; the second
 * signs in the key holder and checks the toasts for a reversed range, a refusal and no reply.
 */
package activitypager;

import static activitypager.KeyJobsTest.login;
import static activitypager.KeyJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import cloud.LockCloud;
import cn.com.evvoro.main.R;
import testsupport.Offline;
import testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemotePasswordJobsTest {
    /**
     * The accounts are shared with KeyJobsTest so its login and prefs helpers apply here too.
     */
    static final String ALICE = KeyJobsTest.ALICE, BOB = KeyJobsTest.BOB;

    @Before
    public void setUp() {
        LockCloud.start();
        LockCloud.reset();
        LockCloud.addUser(ALICE, "pw" + ALICE, "Alice");
        LockCloud.addUser(BOB, "pw" + BOB, "Bob");
        synchronized (LockCloud.class) {
            // bridgeNum names the gateway on the lock and the gateway's device_id points back to
            // the lock; both are set while holding the class monitor.
            LockCloud.addLock("A7", "00112233445566778899aabbccddeeff", 2, ALICE, "前门").bridgeNum = "GW1";
            LockCloud.addGateway("GW1", 1893456000000L, true).device_id = "A7";
        }
        LockCloud.addKey("A7", "前门", BOB, "anytime", "2026-01-01 08:00", LockCloud.FOREVER);
    }

    /**
     * Months, hours and minutes are fixed and only the years vary, so a start year after the end
     * year makes the range invalid.
     */
    static void pickRange(AddLongPwd add, int startYear, int endYear) {
        add.findViewById(R.id.time).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) d.findViewById(R.id.start_DatePicker)).updateDate(startYear, 2, 1);
        ((TimePicker) d.findViewById(R.id.start_TimePicker)).setCurrentHour(8);
        ((TimePicker) d.findViewById(R.id.start_TimePicker)).setCurrentMinute(0);
        ((DatePicker) d.findViewById(R.id.end_DatePicker)).updateDate(endYear, 11, 31);
        ((TimePicker) d.findViewById(R.id.end_TimePicker)).setCurrentHour(20);
        ((TimePicker) d.findViewById(R.id.end_TimePicker)).setCurrentMinute(0);
        d.findViewById(R.id.queren).performClick();
    }

    static String toastAfterDone(AddLongPwd add) {
        // Resetting first makes the wait end on the toast from this click rather than on an
        // earlier one.
        ShadowToast.reset();
        add.findViewById(R.id.wancheng).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addsARemotePasswordFromTheLocksRemotePasswordPage() {
        login(ALICE);
        KeyJobsTest.synced();
        DeviceDetails details = Robolectric.buildActivity(DeviceDetails.class,
                new Intent().putExtra("device_id", "A7").putExtra("device_name", "前门")).setup().get();
        Wait.until(() -> { // the button leads on once get_deviceInfo has named the gateway
            details.findViewById(R.id.yuanchengmimaguangli).performClick();
            // The click is repeated until an activity start is queued, which happens once the
            // device info has arrived.
            return shadowOf(details).peekNextStartedActivity() != null;
        });
        RemotePwd page = next(details, RemotePwd.class).get();
        // The page URL carries the stored username and password as query parameters.
        assertEquals("https://203.0.113.10/app/gongyu/device/A7?username=" + ALICE + "&password=pw" + ALICE,
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        page.findViewById(R.id.and).performClick();
        AddLongPwd add = next(page, AddLongPwd.class).get();
        ((EditText) add.findViewById(R.id.pwdname)).setText("保洁");
        add.findViewById(R.id.random).performClick();
        String pwd = ((EditText) add.findViewById(R.id.pwd)).getText().toString();
        // The random button fills in six digits.
        assertTrue(pwd, pwd.matches("\\d{6}"));
        pickRange(add, 2026, 2026);
        // The range text has no zero padding on month, hour or minute.
        assertEquals("2026-3-1 8:0到2026-12-31 20:0", ((TextView) add.findViewById(R.id.zongtime)).getText().toString());

        assertEquals("添加成功", toastAfterDone(add));
        assertTrue(add.isFinishing());
        synchronized (LockCloud.class) {
            LockCloud.RemotePassword rp = LockCloud.remotePasswords.get(0);
            // Joined in order: device, name, password, type, op_type, start and end.
            assertEquals("A7 保洁 " + pwd + " NORMAL REMOTE 2026-3-1 8:0 2026-12-31 20:0",
                    String.join(" ", rp.device_id, rp.name, rp.password, rp.type, rp.op_type, rp.start_date, rp.end_date));
        }
    }

    @Test
    public void aBadRangeARefusalAndNoReplyEachGetTheirToast() throws Exception {
        // The second user is signed in by writing the stored credentials directly instead of
        // through the login flow.
        prefs("user").edit().putString("username", BOB).putString("password", "pw" + BOB).commit();
        AddLongPwd add = Robolectric.buildActivity(AddLongPwd.class, new Intent().putExtra("device_id", "A7")).setup().get();
        // A reversed range gets its own toast and leaves the range field empty.
        pickRange(add, 2027, 2026);
        assertEquals("选择时间不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) add.findViewById(R.id.zongtime)).getText().toString());
        ((EditText) add.findViewById(R.id.pwdname)).setText("保洁");
        ((EditText) add.findViewById(R.id.pwd)).setText("123456");
        assertEquals("添加失败", toastAfterDone(add)); // Bob holds no admin key

        // No reply gives a third, different toast; after all three attempts the cloud holds no
        // remote password.
        Offline.run(() -> assertEquals("添加失败，时间不正确", toastAfterDone(add)));
        synchronized (LockCloud.class) {
            assertTrue(LockCloud.remotePasswords.isEmpty());
        }
    }
}
