/*
 * Checks the unlock-record lists served by a fake cloud: the account-wide list in MyNotification
 * and one lock's list in NotificationCore, opened from DeviceDetails. setUp signs in, registers
 * locks owned by the account and by another user, grants the account a key to one of the latter,
 * adds records a second apart and opens the main screen. Replies arrive asynchronously, so the
 * helpers Wait until the list's adapter is set or a toast appears, and they read rows through the
 * HeaderViewListAdapter that wraps the list's own adapter.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;
import static testsupport.Screens.text;

import adapter.NotifitionCoreAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;
import java.util.GregorianCalendar;
import lockstub.StandInLock;
import lockstub.StartedServices;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.Offline;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	private static final String KEY = "00112233445566778899aabbccddeeff";
	/**
	 * Base time for the records; each later record is whole seconds after it, which fixes their
	 * newest-first order.
	 */
	private static final long MAY_20 = new GregorianCalendar(2026, 4, 20, 8, 30, 15).getTimeInMillis();
	private MainActivity main;

	@Before
	public void signedInWithRecords() {
		SignedIn.aliceOnTheCloud();
		LockCloud.addLock("A7", KEY, 101, "alice", "前门");
		LockCloud.addLock("C9", KEY, 101, "alice", "仓库");
		// B8 belongs to another user but the account gets a key to it, so its record is listed; D1
		// gets no key and its record must be left out.
		LockCloud.addLock("B8", KEY, 101, "bob", "车库");
		LockCloud.addKey("B8", "车库", "alice", "anytime", "2026-01-01 08:00", LockCloud.FOREVER);
		LockCloud.addLock("D1", KEY, 101, "bob", "后院");
		record("A7", "bob", "鲍勃开前门成功", MAY_20);
		record("D1", "bob", "鲍勃开后院成功", MAY_20 + 1000);
		record("B8", "alice", "爱丽丝开车库成功", MAY_20 + 2000);
		main = SignedIn.mainScreen().get();
	}

	@Test
	public void allRecordsListsTheAccountsLocksNewestFirstAndPullFetchesAgain() {
		MyNotification n = allRecords();
		assertEquals(2, adapter(n).getCount()); // not D1's, a lock alice holds no key to
		assertRow(n, 0, "车库", "爱丽丝开车库成功");
		View row = assertRow(n, 1, "前门", "鲍勃开前门成功");
		String time = text(row, R.id.Notfitioncore_time);
		// Only the year marker at the start and the day and time at the end are checked, leaving
		// the rest of the formatting free.
		assertTrue(time, time.startsWith("2026年") && time.endsWith("20日 08:30:15"));

		// The new record is the newest, so after the pull it must come first among three rows.
		record("C9", "alice", "爱丽丝开仓库成功", MAY_20 + 3000);
		pull(n);
		assertEquals(3, adapter(n).getCount());
		assertRow(n, 0, "仓库", "爱丽丝开仓库成功");
	}

	@Test
	public void oneLocksRecordsShowOnlyItsRows_aLockWithNoneSaysSo() {
		NotificationCore a7 = lockRecords("A7", "前门");
		assertEquals(1, adapter(a7).getCount());
		assertRow(a7, 0, "前门", "鲍勃开前门成功");

		NotificationCore c9 = lockRecords("C9", "仓库");
		// C9 has no records, so the screen toasts instead and never sets an adapter.
		assertEquals("当前设备没有记录", ShadowToast.getTextOfLatestToast());
		assertNull(adapter(c9));
	}

	@Test
	public void openingALockAddsItsRecordToBothLists() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new StandInLock("A7", KEY);
		main.findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle();

		assertRow(allRecords(), 0, "前门", "爱丽丝开前门成功");
		NotificationCore a7 = lockRecords("A7", "前门");
		assertEquals(2, adapter(a7).getCount());
		assertRow(a7, 0, "前门", "爱丽丝开前门成功");
	}

	@Test
	public void withNoReplyEachListClosesItsDialogAndSaysSo() {
		// With no reply each list closes its loading dialog and shows its own failure toast; the
		// two texts differ.
		Offline.run(() -> {
			main.findViewById(R.id.mian_My_Nitfction).performClick();
			next(main, MyNotification.class);
			AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
			Wait.until(() -> !loading.isShowing());
			assertEquals("访问网络失败", ShadowToast.getTextOfLatestToast());
			lockRecords("A7", "前门");
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("网络访问失败", ShadowToast.getTextOfLatestToast());
		});
	}

	private static void record(String deviceId, String email, String event, long date) {
		// Changes to LockCloud.records are made while holding LockCloud's class monitor, which the
		// tests also take before reading its lists.
		synchronized (LockCloud.class) {
			LockCloud.Record r = new LockCloud.Record();
			r.device_id = deviceId;
			r.email = email;
			r.event = event;
			// The date is stored as a decimal string of milliseconds.
			r.date = "" + date;
			LockCloud.records.add(r);
		}
	}

	/** MainActivity's 我的通知. */
	private MyNotification allRecords() {
		main.findViewById(R.id.mian_My_Nitfction).performClick();
		MyNotification n = next(main, MyNotification.class).get();
		Wait.until(() -> adapter(n) != null);
		return n;
	}

	/** DeviceDetails, opened as MyDevice opens it, then its 开锁提醒. */
	private static NotificationCore lockRecords(String deviceId, String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceDetails.class).putExtra("device_id", deviceId).putExtra("device_name", name);
		DeviceDetails details = Robolectric.buildActivity(DeviceDetails.class, i).setup().get();
		details.findViewById(R.id.lin_Notification).performClick();
		// The count is taken before waiting so that the wait can end on a new toast, which is all
		// a lock without records produces.
		int toasts = ShadowToast.shownToastCount(); // opening a lock toasts too
		NotificationCore c = next(details, NotificationCore.class).get();
		Wait.until(() -> adapter(c) != null || ShadowToast.shownToastCount() > toasts);
		return c;
	}

	/** Drags the list down past its header and lets go; the answer comes in a new adapter. */
	private static void pull(Activity a) {
		NotifitionCoreAdapter before = adapter(a);
		Screens.pull((ListView) a.findViewById(R.id.MyListView));
		// The answer arrives in a new adapter, so the wait compares by identity with the old one.
		Wait.until(() -> adapter(a) != before);
	}

	private static NotifitionCoreAdapter adapter(Activity a) {
		HeaderViewListAdapter h = (HeaderViewListAdapter) ((ListView) a.findViewById(R.id.MyListView)).getAdapter();
		// Before the reply arrives the list has no adapter, and this returns null.
		return h == null ? null : (NotifitionCoreAdapter) h.getWrappedAdapter();
	}

	private static View assertRow(Activity a, int i, String name, String event) {
		View row = adapter(a).getView(i, null, (ListView) a.findViewById(R.id.MyListView));
		assertEquals(name, text(row, R.id.Notfitioncore_name));
		assertEquals(event, text(row, R.id.Notfitioncore_data));
		return row;
	}
}
