/*
 * Tests key handling: sending a key from SendMyKey to a typed account and to contacts picked in
 * MailList, sending it as admin by clearing its period, and an admin deleting a key in
 * BluetoothLockManager. Each result is checked in LockCloud and in what a later login of the
 * receiver syncs into its preferences. setUp creates five phone-number accounts, each with
 * password "pw" plus its number, and one lock A7 owned by ALICE. The static helpers open a dialog
 * by clicking its button, fill it and confirm it. back hands a finished activity's result to its
 * caller, because Robolectric does not do that by itself.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.*;

import analyze.SyncJsonAnalyze;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;
import java.util.Map;
import testsupport.Offline;
import testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {
    /**
     * Five accounts; login and setUp both derive each password as "pw" plus the number.
     */
    static final String ALICE = "13800000001", BOB = "13800000002", CAROL = "13800000003", DAVE = "13800000004", ERIN = "13800000005";

    /** Test fixture: the phone's contacts, for MailList. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns the same three rows for any uri or selection, so MailList rows 0, 1 and 2 are
         * Carol, Dave and Erin. The caller's projection must have four columns, or
         * MatrixCursor.addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection); // contact id, name, number, photo id
            c.addRow(new Object[] { 1, "Carol", CAROL, 0 });
            c.addRow(new Object[] { 2, "Dave", DAVE, 0 });
            c.addRow(new Object[] { 3, "Erin", ERIN, 0 });
            return c;
        }
        /**
         * Read-only: the write methods do nothing and report nothing changed.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        LockCloud.start();
        LockCloud.reset();
        for (String u : new String[] { ALICE, BOB, CAROL, DAVE, ERIN }) LockCloud.addUser(u, "pw" + u, "n" + u);
        LockCloud.addLock("A7", "00112233445566778899aabbccddeeff", 2, ALICE, "前门");
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** MainActivity syncs on start ("tag" skips the other-phone check). */
    static MainActivity login(String user) {
        // The credentials are stored as a login would leave them, and the activity is built at
        // once, so its sync starts during setup.
        prefs("user").edit().putString("username", user).putString("password", "pw" + user).putString("tag", "input").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void synced() {
        Wait.until(() -> prefs("user").contains(ALICE)); // the nicknames are the sync's last write
    }

    static void back(Activity caller, Activity callee) {
        // Delivers the callee's result code and result intent to the caller, using the callee's
        // own intent as the request.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Returns the newest dialog, taken to be the one the click just opened.
     */
    static AlertDialog dialogOf(Activity a, int button) {
        a.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void sendTo(SendMyKey s, String account) {
        AlertDialog d = dialogOf(s, R.id.mainmykey_hair_lin);
        ((EditText) d.findViewById(R.id.editText1)).setText(account);
        d.findViewById(R.id.queren).performClick();
    }

    static void pickTime(SendMyKey s, int row, int year, int month, int day, int hour) {
        AlertDialog d = dialogOf(s, row);
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(year, month - 1, day);
        TimePicker t = (TimePicker) d.findViewById(R.id.timePicker);
        t.setCurrentHour(hour);
        t.setCurrentMinute(0);
        d.findViewById(R.id.queren).performClick();
    }

    /**
     * Opens MailList from the send dialog, taps the given rows, completes the pick and returns it
     * to SendMyKey; row numbers follow the Contacts order.
     */
    static void pickContacts(SendMyKey s, int... rows) {
        dialogOf(s, R.id.mainmykey_hair_lin).findViewById(R.id.maillist).performClick();
        MailList mail = next(s, MailList.class).get();
        ListView people = (ListView) mail.findViewById(R.id.listview);
        // Each row is clicked with its position also used as its id.
        for (int r : rows) people.performItemClick(null, r, r);
        mail.findViewById(R.id.complete).performClick();
        back(s, mail);
    }

    static String sentToast(SendMyKey s) {
        // The toast is reset first, so the wait ends only on the toast from this send; SendMyKey
        // must then have finished.
        ShadowToast.reset();
        s.findViewById(R.id.mainkey_send).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(s.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sendsATimedKeyToATypedAccountAndTwoContacts() {
        MainActivity main = login(ALICE);
        synced();
        main.findViewById(R.id.mian_My_Key).performClick();
        SendMyKey send = next(main, SendMyKey.class).get();
        send.findViewById(R.id.mainmykey_sname_liner).performClick();
        SelectDevice select = next(send, SelectDevice.class).get();
        ((ListView) select.findViewById(R.id.MyListView)).performItemClick(null, 0, 0);
        back(send, select);
        sendTo(send, BOB);
        // The contacts provider is registered just before MailList first queries it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pickContacts(send, 0, 1);
        pickContacts(send, 2); // a second pick adds to the first
        // Start 2026-01-01 08:00 and end 2027-01-01 18:00; CAROL's sync later finds them stored as
        // "2027-01-01 18:00,2026-01-01 08:00", end first.
        pickTime(send, R.id.mainmykey_date, 2026, 1, 1, 8);
        pickTime(send, R.id.mainmykey_enddate, 2027, 1, 1, 18);

        // A send that fails while offline shows a toast and leaves SendMyKey open, so the same
        // form can be sent again.
        Offline.run(() -> {
            send.findViewById(R.id.mainkey_send).performClick();
            AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
            Wait.until(() -> !sending.isShowing());
        });
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        // The success toast has one line per receiver: the typed account first, then the contacts
        // in the order picked.
        assertEquals(BOB + "：发送成功\n" + CAROL + "：发送成功\n" + DAVE + "：发送成功\n" + ERIN + "：发送成功", sentToast(send));
        login(CAROL);
        Wait.until(() -> "2027-01-01 18:00,2026-01-01 08:00".equals(prefs("time").getString("A7", null)));
        // After CAROL's sync, "time" holds her key type under "A7" plus her number, and "value"
        // holds A7 under "0".
        assertEquals("anytime A7", prefs("time").getString("A7" + CAROL, null) + " " + prefs("value").getString("0", null));
    }

    @Test
    public void anAdminKeyDropsTheClearedRangeAndAHeldKeyGetsTheCloudsAnswer() {
        // No "tag" and no MainActivity here: SendMyKey is built directly with ALICE's credentials.
        prefs("user").edit().putString("username", ALICE).putString("password", "pw" + ALICE).commit();
        // Both rounds send the same key to BOB: the first must succeed, and the second must be
        // refused because BOB already holds it.
        for (int round = 0; round < 2; round++) {
            SendMyKey send = Robolectric.buildActivity(SendMyKey.class).setup().get();
            send.findViewById(R.id.mainmykey_sname_liner).performClick();
            // SelectDevice is never run; its answer, A7 with result code 1, is fed back directly.
            shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), 1,
                    new Intent().putExtra("device_id", "A7").putExtra("device_name", "前门"));
            // The short account "1380" is refused with a toast before BOB is typed.
            sendTo(send, "1380");
            assertEquals("发送账号不正确", ShadowToast.getTextOfLatestToast());
            sendTo(send, BOB);
            pickTime(send, R.id.mainmykey_enddate, 2026, 12, 31, 18);
            // Confirming the mainmykey_Button prompt clears the end time just picked, so the key
            // goes out as admin with no period.
            dialogOf(send, R.id.mainmykey_Button).findViewById(R.id.querenprom).performClick();
            assertEquals(round == 0 ? "发送成功" : "此用户已经存在这把钥匙", sentToast(send));
        }
        synchronized (LockCloud.class) {
            LockCloud.Key k = LockCloud.keys.get(1); // no range: the prompt cleared it
            // Key 0 is ALICE's own, created with the lock, so index 1 is BOB's, with FOREVER as
            // its expiry.
            assertEquals(BOB + " admin " + LockCloud.FOREVER, k.email + " " + k.type + " " + k.expire_time);
        }
    }

    @Test
    public void theAdminDeletesAKeyOfHisLock() {
        // With ALICE's admin key, the manager must list three keys: ALICE, BOB with no end, and
        // CAROL ending 2027-01-01 08:00.
        LockCloud.addKey("A7", "前门", BOB, "anytime", "2026-01-01 08:00", LockCloud.FOREVER);
        LockCloud.addKey("A7", "大门", CAROL, "anytime", "2026-01-01 08:00", "2027-01-01 08:00");
        login(ALICE);
        synced();
        DeviceDetails details = Robolectric.buildActivity(DeviceDetails.class,
                new Intent().putExtra("device_id", "A7").putExtra("device_name", "前门")).setup().get();
        details.findViewById(R.id.lin_lock_manager).performClick();
        BluetoothLockManager manager = next(details, BluetoothLockManager.class).get();
        ListView rows = (ListView) manager.findViewById(R.id.ListView);
        // The rows come from the cloud, so the test waits until all three emails are listed.
        Wait.until(() -> emails(rows).equals(" " + ALICE + " " + BOB + " " + CAROL));

        // Position 2 is BOB, because position 0 is the header.
        rows.performItemClick(null, 2, rows.getAdapter().getItemId(2));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.querendelete).performClick();
        Wait.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && emails(rows).equals(" " + ALICE + " " + CAROL));
        new SyncJsonAnalyze().CallBack(null); // the static sync listener would outlive this test
        login(BOB);
        // BOB's next sync must find no keys, leaving "[]" under "list".
        Wait.until(() -> "[]".equals(prefs("value").getString("list", null)));
    }

    static String emails(ListView rows) { // row 0 is the pull-to-refresh header
        String s = "";
        // Each item is a map; the emails are joined with a leading space each, e.g. " a b".
        for (int i = 1; i < rows.getAdapter().getCount(); i++) s += " " + ((Map<?, ?>) rows.getAdapter().getItem(i)).get("email");
        return s;
    }
}
