/*
 * Starts the raldator package's services directly, with the intent extras and SharedPreferences
 * entries they read, against one simulated lock and a test cloud. Each test checks the broadcasts
 * sent, what the lock recorded, and what reached the cloud. The setup seeds a user with a password
 * and nickname, stores the lock's id, key and name in "value", and turns Bluetooth on. The last
 * helper finds the newest broadcast with a given action, and records copies the cloud's record
 * list. The tests cover opening, adding a lock, common and temporary passwords, record upload,
 * wrong keys, restarts with a null intent, and connections that are closed after being given up.
 */
package raldator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import cloud.LockCloud;
import lockstub.StandInLock;
import lockstub.StartedServices;
import testsupport.BluetoothTurningOn;
import until.UnlockRecordUpload;

/** The services no screen starts, each started with the extras and preferences its code reads. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedServicesTest {
    static final String ID = "Sk000001", KEY = "00112233445566778899aabbccddeeff", USER = "13800000001";
    Application app;
    StandInLock lock;

    @Before
    public void setUp() {
        LockCloud.start();
        LockCloud.reset();
        LockCloud.addUser(USER, "pw", "小明");
        // The lock is registered with type code 0x0101, which the add-lock service later reports
        // as the string "0101".
        LockCloud.addLock(ID, KEY, 0x0101, USER, "前门");
        app = RuntimeEnvironment.getApplication();
        prefs("user").edit().putString("username", USER).putString("password", "pw").putString(USER, "小明").commit();
        // Layout in "value": "0" holds the first lock id, the id maps to the key, and the id plus
        // "0" gives the lock's name.
        prefs("value").edit().putString("0", ID).putString(ID, KEY).putString(ID + "0", "前门").commit(); // as sync leaves them
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new StandInLock(ID, KEY);
    }

    SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Searches from newest to oldest, so a test that starts a service more than once sees the
     * latest result; it throws instead of returning null when no such broadcast was sent.
     */
    Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Copies the list under LockCloud.class's monitor, so later assertions do not read the live
     * list.
     */
    List<LockCloud.Record> records() {
        synchronized (LockCloud.class) {
            return List.copyOf(LockCloud.records);
        }
    }

    @Test
    public void openLockServiceTwoOpensTheListedLock() throws Exception {
        app.startService(new Intent(app, OpenLockServiceTwo.class));
        StartedServices.idle();
        assertEquals(1, lock.opened);
        // In the OpenLock broadcast, 2 means the lock opened; the failure tests below expect 3.
        assertEquals(2, last("OpenLock").getIntExtra("OpenLock", 0));
        assertEquals(ID, last("OpenLock").getStringExtra("LockName"));
    }

    @Test
    public void bluetoothServiceOpenOpensThenReportsBatteryAndRecord() throws Exception {
        // The battery value the lock reports is forwarded to the cloud as the string "430".
        lock.battery = 430;
        app.startService(new Intent(app, BluetoothServiceOpen.class));
        StartedServices.idle();
        assertEquals(1, lock.opened);
        assertEquals(2, last("OpenLock").getIntExtra("OpenLock", 0));
        synchronized (LockCloud.class) {
            assertEquals("430", LockCloud.locks.get(ID).battery);
        }
        assertEquals(1, records().size());
        assertEquals("小明开前门成功", records().get(0).event);
        assertEquals("1", records().get(0).event_type);
    }

    @Test
    public void bluetoothServiceOpenWithoutAKeyReportsFailureAndWritesNothing() throws Exception {
        // Without a stored key, nothing opens, the broadcast carries 3, and the uploaded record
        // has event_type "2".
        prefs("value").edit().remove(ID).commit();
        app.startService(new Intent(app, BluetoothServiceOpen.class));
        StartedServices.idle();
        assertEquals(0, lock.opened);
        assertEquals(3, last("OpenLock").getIntExtra("OpenLock", 0));
        assertEquals("2", records().get(0).event_type);
    }

    @Test
    public void bluetoothServiceAddLockReadsAPairingLockThenEndsPairing() throws Exception {
        // Emptying "value" makes the lock unknown; value 1 tells the service to read a lock that
        // is in pairing mode.
        prefs("value").edit().clear().commit();
        lock.pairing = true;
        lock.version = 12;
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 1));
        StartedServices.idle();
        Intent data = last("notifyfff1");
        assertEquals(2, data.getIntExtra("notifyfff1", 0));
        assertEquals(ID, data.getStringExtra("device_id"));
        assertEquals(KEY, data.getStringExtra("key"));
        // The mac extra is the lock's Bluetooth address with its colons removed.
        assertEquals(lock.address.replace(":", ""), data.getStringExtra("mac"));
        assertEquals("100", data.getStringExtra("device_battery"));
        assertEquals("12", data.getStringExtra("device_version"));
        assertEquals("0101", data.getStringExtra("device_typecode"));

        // Value 2 ends pairing: the lock is marked paired and its key is saved under its id in
        // "value".
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 2));
        StartedServices.idle();
        assertTrue(lock.paired);
        assertEquals(KEY, prefs("value").getString(ID, null));

        lock.pairing = true; // put into pairing again: the next add in the same process reads the version again
        lock.version = 13;
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 1));
        StartedServices.idle();
        assertEquals("13", last("notifyfff1").getStringExtra("device_version"));
    }

    @Test
    public void addCommonPasswordServiceAddsANamedPassword() throws Exception {
        // Started with only a device id, the service broadcasts v=1 on "ff21"; a second start with
        // value 1, a name and a password writes that pair to the lock and broadcasts v=2.
        app.startService(new Intent(app, AddCommonPasswordService.class).putExtra("device_id", ID));
        StartedServices.idle();
        assertEquals(1, last("ff21").getIntExtra("v", 0));

        app.startService(new Intent(app, AddCommonPasswordService.class).putExtra("value", 1)
                .putExtra("name", "小明").putExtra("pwd", "1234"));
        StartedServices.idle();
        assertArrayEquals(new String[] { "小明", "1234" }, lock.commonPasswords.get(0));
        assertEquals(2, last("ff21").getIntExtra("v", 0));
    }

    @Test
    public void temporaryPasswordServiceGeneratesAndStoresPasswords() throws Exception {
        // For type "0101", the lock's five temporary passwords are stored with their count under
        // the lock id and each under the id plus its index, 0 to 4.
        app.startService(new Intent(app, TemporaryPasswordService.class).putExtra("device_id", ID)
                .putExtra("Equipmenttype", "0101"));
        StartedServices.idle();
        last("pwd");
        SharedPreferences stored = prefs("TemporaryPassword");
        assertEquals(5, stored.getInt(ID, 0));
        for (int i = 0; i < 5; i++) assertEquals(lock.temporaryPasswords.get(i), stored.getString(ID + i, null));
    }

    Intent temporary() {
        return new Intent(app, TemporaryPasswordService.class).putExtra("device_id", ID).putExtra("Equipmenttype", "0101");
    }

    @Test
    public void temporaryPasswordServiceStartedAgainGeneratesAgainOnANewConnection() throws Exception {
        // Two starts give two "pwd" broadcasts, and the first connection is closed, not left open.
        for (int i = 0; i < 2; i++) {
            app.startService(temporary());
            StartedServices.idle();
        }
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "pwd".equals(i.getAction())).count());
        assertEquals(lock.temporaryPasswords.get(0), prefs("TemporaryPassword").getString(ID + "0", null));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address)).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    @Config(shadows = BluetoothTurningOn.class)
    public void passwordServicesWaitForBluetoothToTurnOn() throws Exception {
        // Bluetooth starts off under the BluetoothTurningOn shadow, and each service still
        // completes once it comes on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.startService(temporary());
        StartedServices.idle();
        assertEquals(5, prefs("TemporaryPassword").getInt(ID, 0));
        // Switched off again, so the second service also has to wait for Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.startService(new Intent(app, AddCommonPasswordService.class).putExtra("device_id", ID));
        StartedServices.idle();
        assertEquals(1, last("ff21").getIntExtra("v", 0));
    }

    @Test
    public void withoutBluetoothPasswordServicesEndTheirScanQuietlyAfterAMinute() {
        // The test has no assertions: it passes if both services start and a minute of main-looper
        // time runs without an exception while Bluetooth is unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildService(TemporaryPasswordService.class, temporary()).create().startCommand(0, 1);
        Robolectric.buildService(AddCommonPasswordService.class, new Intent().putExtra("device_id", ID)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // each one's scan timer
    }

    @Test
    public void unlockRecordUploadPostsItsRecord() throws Exception {
        // The two stored times differ by 1500 ms, which the upload sends as an unlock speed of
        // "1.5".
        prefs("usertime").edit().putLong("time", 1000).putLong("time2", 2500).commit();
        // Passing false makes the record a failure: the event ends in 失败 and event_type is "2".
        new UnlockRecordUpload().NetWork(false, app, ID);
        assertTrue(LockCloud.await("/push_record", 1, 5000));
        assertEquals("小明开前门失败", records().get(0).event);
        assertEquals("2", records().get(0).event_type);
        assertEquals("1.5", records().get(0).unlock_speed);
    }

    @Test
    public void openLockServiceTwoShowsAFrameTheLockRefusesAsAFailure() throws Exception {
        // The stored key does not match the lock, so the lock refuses the frame, nothing opens,
        // and the broadcast carries 3.
        prefs("value").edit().putString(ID, "ffeeddccbbaa99887766554433221100").commit(); // not the lock's key
        app.startService(new Intent(app, OpenLockServiceTwo.class));
        StartedServices.idle(); // its 15 s watchdog included
        assertEquals(0, lock.opened);
        assertEquals(3, last("OpenLock").getIntExtra("OpenLock", 0));
        assertEquals("开锁失败，请把手机靠近锁重新开锁！！", ShadowToast.getTextOfLatestToast());
    }

    /** A HUAWEI phone scans on while it connects, so a second lock in range is found too: the first connection is given up. */
    @Test
    public void onAHuaweiPhoneTheServicesCloseTheConnectionTheyGiveUp() throws Exception {
        // Sets a phone model the services treat differently, and puts a second lock, with its key
        // and name, within reach.
        ShadowBuild.setModel("HUAWEI P30");
        prefs("value").edit().putString("1", "Sk000002").putString("Sk000002", KEY).putString("Sk0000021", "后门").commit();
        new StandInLock("Sk000002", KEY).pairing = true;
        lock.pairing = true;
        app.startService(new Intent(app, BluetoothServiceOpen.class));
        app.startService(new Intent(app, OpenLockServiceTwo.class));
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 1));
        StartedServices.idle();
        List<BluetoothGatt> first = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address)).getBluetoothGatts();
        // All three services connected to the first lock, and each of those connections is closed.
        assertEquals(3, first.size());
        for (BluetoothGatt gatt : first) assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bluetoothServiceOpenGivesAnEmptyNameForALockWithoutOne() throws Exception {
        // Built without extras and run once, so the service is created before its name lookup is
        // called.
        ServiceController<BluetoothServiceOpen> open = Robolectric.buildService(BluetoothServiceOpen.class).create().startCommand(0, 1);
        StartedServices.idle();
        prefs("value").edit().remove(ID + "0").commit(); // e.g. a sync that brought no mapping for it
        String[] name = { null };
        // The lookup runs on a daemon thread that is joined for at most 10 s, so a hang fails the
        // assertion without blocking the test run.
        Thread record = new Thread(() -> name[0] = open.get().GetLockName()); // as NetWork asks for the record's text
        record.setDaemon(true);
        record.start();
        record.join(10000);
        assertEquals("", name[0]);
    }

    @Test
    public void bluetoothServiceAddLockToldToEndPairingWithNoLockFoundDoesNothing() throws Exception {
        // Value 0 finds no lock, so the following value 2 has nothing to end pairing on, and the
        // lock is never marked paired.
        lock.pairing = true;
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 0));
        app.startService(new Intent(app, BluetoothServiceAddLock.class).putExtra("value", 2));
        StartedServices.idle();
        assertFalse(lock.paired);
    }

    /** Both return START_STICKY: after killing the process the system starts them again with a null intent. */
    @Test
    public void servicesTheSystemRestartsWithoutAnIntentOpenNothing() throws Exception {
        // Each service returns START_STICKY for a null intent and neither opens the lock nor sets
        // it to long open.
        Service open = Robolectric.buildService(ServiceOpen.class).create().get();
        assertEquals(Service.START_STICKY, open.onStartCommand(null, 0, 1));
        Service longOpen = Robolectric.buildService(LongOpenNormallyClosedService.class).create().get();
        assertEquals(Service.START_STICKY, longOpen.onStartCommand(null, 0, 1));
        StartedServices.idle();
        assertEquals(0, lock.opened);
        assertFalse(lock.longOpen);
    }

    @Test
    public void unlockRecordUploadNamesALockWithoutASavedNameByItsId() throws Exception {
        prefs("value").edit().remove(ID + "0").commit();
        // With the saved name removed, the record names the lock by its id.
        new Thread(() -> new UnlockRecordUpload().NetWork(true, app, ID)).start(); // not the test's thread: it may hang
        assertTrue(LockCloud.await("/push_record", 1, 30000));
        assertEquals("小明开Sk000001成功", records().get(0).event);
    }
}
