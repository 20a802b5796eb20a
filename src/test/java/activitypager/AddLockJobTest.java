package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import bluetoothbroadcast.JudgingBroadcastState;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;
import java.util.List;
import lockstub.StandInLock;
import lockstub.StartedServices;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import testsupport.SignedIn;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class AddLockJobTest {
	/**
	 * A lock id and its key; the key must come back unchanged in the cloud record and in the
	 * "value" preferences.
	 */
	private static final String ID = "Sk000001", KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private ActivityController<AddLock> add;

	@Before
	public void signedIn() {
		SignedIn.aliceOnTheCloud();
		// Bluetooth is switched on before the main screen is built, so the screens see it enabled
		// from the start.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main = SignedIn.mainScreen();
	}

	/** The add button opens AddLock, which starts the search; the user then sets the lock to pairing. */
	private void addScreen() {
		main.get().findViewById(R.id.mian_head_add).performClick();
		add = next(main.get(), AddLock.class);
		// Stopping MainActivity here is what lets backToMain restart it, so its start runs again.
		main.pause().stop();
	}

	/** AddLock has finished; the system destroys it and the main screen comes back (onStart syncs). */
	private void backToMain() {
		assertTrue(add.get().isFinishing());
		add.pause().stop().destroy();
		main.restart().resume();
	}

	/** Names the lock in servicedialog and confirms. */
	private void name(String name) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.doing_name)).setText(name);
		dialog.findViewById(R.id.queren).performClick();
		// Runs the work started by confirming before the caller checks toasts or the cloud.
		StartedServices.idle();
	}

	@Test
	public void addedLockIsPairedListedBySyncAndOpensWithItsStoredKey() throws Exception {
		LocationManager places = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A network provider is enabled and a fix at 31.5, 120.25 is simulated after AddLock
		// starts; the cloud must then hold "31.5,120.25".
		shadowOf(places).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		addScreen();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.5);
		here.setLongitude(120.25);
		shadowOf(places).simulateLocation(here);
		StandInLock lock = new StandInLock(ID, KEY);
		lock.pairing = true;
		lock.typecode = "0113";
		lock.battery = 430;
		StartedServices.idle();

		name("前门");
		assertEquals("添加锁成功", ShadowToast.getTextOfLatestToast());
		assertTrue(lock.paired);
		synchronized (LockCloud.class) {
			LockCloud.Lock added = LockCloud.locks.get(ID);
			assertEquals(KEY, added.key);
			// The cloud keeps the MAC address without its colons.
			assertEquals(lock.address.replace(":", ""), added.mac);
			assertEquals("430", added.battery);
			assertEquals("10", added.version);
			assertEquals(113, added.typecode);
			assertEquals("31.5,120.25", added.location);
			assertEquals("admin", LockCloud.keys.get(0).type);
			assertEquals("前门", LockCloud.keys.get(0).device_name);
		}

		backToMain(); // the next sync lists the lock
		Wait.until(() -> app.getSharedPreferences("time", 0).contains(ID)); // written after "value"
		// The sync stores the lock id under "0" and its key under the id.
		assertEquals(ID, app.getSharedPreferences("value", 0).getString("0", ""));
		assertEquals(KEY, app.getSharedPreferences("value", 0).getString(ID, ""));
		// Tapping the main body must open the lock with the stored key exactly once.
		main.get().findViewById(R.id.mian_head_body).performClick();
		StartedServices.idle();
		assertEquals(1, lock.opened);
		assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLockNotInPairingShowsFaildialog_aLockOfAnotherAccountIsRefused() throws Exception {
		// The lock already belongs to bob on the cloud, so the second attempt must be refused by
		// the server and not by the lock.
		LockCloud.addLock(ID, KEY, 101, "bob", "车库");
		addScreen();
		StandInLock lock = new StandInLock(ID, KEY);
		lock.advertisedPairing = true; // its pairing window closed after it was seen: fff1 reads 0
		StartedServices.idle();
		// The fail dialog is closed with its hao button, and the lock must stay unpaired.
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		fail.findViewById(R.id.hao).performClick();
		assertFalse(lock.paired);

		backToMain();
		addScreen();
		// On the second attempt the lock is really in pairing, so the flow reaches naming and only
		// the cloud refuses, leaving bob's single key.
		lock.advertisedPairing = null;
		lock.pairing = true;
		StartedServices.idle();
		name("我的车库");
		assertEquals(app.getString(R.string.fuwuqijujuetianjia), ShadowToast.getTextOfLatestToast());
		assertTrue(add.get().isFinishing());
		assertFalse(lock.paired);
		synchronized (LockCloud.class) {
			assertEquals(1, LockCloud.keys.size());
			assertEquals("bob", LockCloud.keys.get(0).email);
		}
	}

	/** A HUAWEI phone scans on while it connects, so a second lock in pairing is found too: the first connection is given up. */
	@Test
	public void onAHuaweiPhoneTheConnectionToTheFirstLockFoundIsClosed() throws Exception {
		// With a HUAWEI model set and two locks in pairing at once, exactly one GATT must exist
		// for the first lock, and it must be closed.
		ShadowBuild.setModel("HUAWEI P30");
		addScreen();
		StandInLock first = new StandInLock(ID, KEY), second = new StandInLock("Sk000002", KEY);
		first.pairing = second.pairing = true;
		StartedServices.idle();
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(first.address)).getBluetoothGatts();
		assertEquals(1, gatts.size());
		assertTrue(shadowOf(gatts.get(0)).isClosed());
	}

	@Test
	public void aLockThatLeftPairingBeforeTheNameWasConfirmedIsNotReportedAdded() throws Exception {
		addScreen();
		StandInLock lock = new StandInLock(ID, KEY);
		lock.pairing = true;
		StartedServices.idle();
		lock.pairing = false; // its pairing window closed while the user typed
		name("前门");
		// The add fails once the lock has left pairing, so no success is reported and nothing is
		// paired.
		assertEquals("添加锁失败", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.paired);
	}

	@Test
	public void aDeviceThatIsNoLockGetsNoLockStateAfterALockWasSeen() {
		// A sample advertisement of a lock in pairing must give "Sk,1", and an advertisement from
		// a device that is not a lock must give null.
		byte[] pairing = {2, 1, 6, 3, 3, (byte) 0xf0, (byte) 0xff, 3, 9, 'S', 'k', 6, (byte) 0xff, 0, 0, 0, 0, 1, 0};
		assertEquals("Sk,1", JudgingBroadcastState.JudgmentState(ID, pairing));
		assertNull(JudgingBroadcastState.JudgmentState("MiBand", new byte[] {2, 1, 6, 0}));
	}
}
