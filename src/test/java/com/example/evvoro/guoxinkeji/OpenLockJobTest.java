/*
 * Drives MainActivity's unlock from a click on its head image, against simulated locks and a test
 * cloud. Each test checks the toast or dialog shown, how many times the lock opened, and the
 * record the cloud received. The setup signs in, registers two locks that share one key, and turns
 * Bluetooth on; one lock is owned by the signed-in user, and the other is shared with that user
 * through a key whose time range has passed. StartedServices.idle then runs the work the click
 * starts before the assertions read its results.
 */
package com.example.evvoro.guoxinkeji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import lockstub.StandInLock;
import lockstub.StartedServices;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.SignedIn;
import until.UploadRecord;

@RunWith(RobolectricTestRunner.class)
public class OpenLockJobTest {
	private static final String KEY = "00112233445566778899aabbccddeeff";
	private MainActivity main;

	@Before
	public void signedInWithSyncedLocks() {
		SignedIn.aliceOnTheCloud();
		// Both locks are registered with type code 101 and the same key. Sk000002 is owned by the
		// second user, so the signed-in user reaches it only through the key added next.
		LockCloud.addLock("Sk000001", KEY, 101, "alice", "前门");
		LockCloud.addLock("Sk000002", KEY, 101, "bob", "后门");
		// This start-to-expiry range has already passed, which is why the second test expects the
		// expiry dialog and no opening.
		LockCloud.addKey("Sk000002", "后门", "alice", "anytime", "2020-01-01 08:00", "2020-12-31 20:00");
		main = SignedIn.mainScreen().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void theHeadImageOpensTheLockInRangeAndTheRecordReachesTheCloud() throws Exception {
		// Constructing a StandInLock puts a lock with this id and key within reach; its opened
		// field counts the openings it accepted.
		StandInLock lock = new StandInLock("Sk000001", KEY);
		main.findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle(); // the upload thread included

		assertEquals(1, lock.opened);
		assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());
		// Reads the cloud's record list while holding the LockCloud.class monitor, because the
		// record is posted from another thread.
		synchronized (LockCloud.class) {
			assertEquals(1, LockCloud.records.size());
			LockCloud.Record r = LockCloud.records.get(0);
			assertEquals("Sk000001", r.device_id);
			// The event text is the user's nickname, then 开, then the saved lock name, then 成功.
			// The failure test below expects event_type "2" where this success gives "1".
			assertEquals("爱丽丝开前门成功", r.event);
			assertEquals("1", r.event_type);
		}
	}

	@Test
	public void aKeyPastItsRangeShowsTheExpiryDialogAndOpensNothing() throws Exception {
		StandInLock lock = new StandInLock("Sk000002", KEY);
		main.findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle();

		assertEquals(0, lock.opened);
		assertEquals("你的设备权限已经到期无法开启需要管理重新发送",
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.substance)).getText().toString());
	}

	/** No lock answers: at 120 s MainActivity's timer sends message 68, which closes the attempt. */
	@Test
	public void noLockInRangeEndsWithNothingFoundWhenTheTimerRunsOut() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		main.findViewById(R.id.mian_head_body).performClick();
		// The helper thread waits until a scan callback is registered, then posts message 68
		// itself, so the test does not have to wait out the 120 s timer.
		new Thread(() -> { // the timer's message, once ServiceOpen scans (the harness starts it in idle)
			while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) Thread.yield();
			main.mhHandler.sendEmptyMessage(68);
		}).start();
		StartedServices.idle();

		assertEquals("没有找到要开启的设备！！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLockWithAnotherKeyRefusesTheFrameAndTheFailureIsShown() throws Exception {
		// The lock expects a different key, so it refuses the frame: opened stays 0 and the
		// record's event_type is "2".
		StandInLock lock = new StandInLock("Sk000001", "ffeeddccbbaa99887766554433221100"); // reset, with a new key
		main.findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle();

		assertEquals(0, lock.opened);
		assertEquals("开锁失败！！", ShadowToast.getTextOfLatestToast());
		synchronized (LockCloud.class) {
			assertEquals("2", LockCloud.records.get(0).event_type);
		}
	}

	@Test
	public void withoutAStoredKeyTheFailureIsShownAndTheSearchStops() throws Exception {
		new StandInLock("Sk000001", KEY);
		// The entry named by the device id in "value" is the lock's stored key, so removing it
		// leaves nothing to open with.
		main.getSharedPreferences("value", 0).edit().remove("Sk000001").commit();
		main.findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle();

		assertEquals("开锁失败！！", ShadowToast.getTextOfLatestToast());
		// An empty list of scan callbacks shows the search was stopped after the failure.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** What the open's answer does for a lock whose name is not saved, off the test's thread: it may hang. */
	@Test
	public void theRecordOfALockWithoutASavedNameNamesItByItsId() throws Exception {
		// The device id plus "0" holds the lock's saved name; once it is removed, the record falls
		// back to the id.
		main.getSharedPreferences("value", 0).edit().remove("Sk0000010").commit();
		// Runs the upload on its own thread, and LockCloud.await waits up to 30 s for one
		// /push_record request to arrive.
		new Thread(() -> new UploadRecord(main, "Sk000001", 0).NetWork(true)).start();
		assertTrue(LockCloud.await("/push_record", 1, 30000));
		synchronized (LockCloud.class) {
			assertEquals("爱丽丝开Sk000001成功", LockCloud.records.get(0).event);
		}
	}
}
