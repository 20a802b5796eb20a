/*
 * Drives the lock-password screens end to end under Robolectric against a simulated Bluetooth
 * lock, checking what each screen shows and what ends up stored on the lock. setUp writes the lock
 * id and its key into the "value" preferences, turns the adapter on and then builds the
 * StandInLock, so services started by the screens find both a key and a lock to talk to. Helpers
 * open screens with the extras the details screen passes, idle the started services until a screen
 * finishes itself, read list rows as trimmed strings, and press the confirm button of the latest
 * dialog. Many tests follow one order: open a screen, click, idle the started services, then
 * assert on the lock's state or on rows reread after a lifecycle restart.
 */
package activitypager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;
import static testsupport.Screens.started;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evvoro.main.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import lockstub.StandInLock;
import lockstub.StartedServices;
import raldator.CopyOfTemporaryPasswordService;
import raldator.SyncPasswordService;
import testsupport.BluetoothTurningOn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockPasswordJobsTest {
    /**
     * ID and KEY are shared by the stored preferences and the StandInLock, so the key the app
     * reads for the lock is the one the lock checks.
     */
    static final String ID = "Sk000001", KEY = "00112233445566778899aabbccddeeff";
    Application app;
    StandInLock lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Entry "0" holds the lock id and the id entry holds its key; one test later removes the
        // id entry to show that with no stored key nothing is written to the lock.
        app.getSharedPreferences("value", 0).edit().putString("0", ID).putString(ID, KEY).commit();
        // The password services begin by using the adapter, so it is enabled here; the
        // Bluetooth-waiting test switches it off again itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new StandInLock(ID, KEY);
    }

    /** A screen DeviceDetails opens, with the extras it gives (type code 113 synced). */
    Intent fromDetails(Class<?> screen) {
        return new Intent(app, screen).putExtra("device_id", ID).putExtra("Equipmenttype", "113");
    }

    /** Runs the app until the screen closes itself, then lets the system destroy it. */
    static void untilClosed(ActivityController<?> screen) throws Exception {
        // The assertTrue fails the test if idling returns without the screen finishing, so a job
        // that never completes shows up here rather than in a later assertion.
        StartedServices.idleUntil(screen.get()::isFinishing);
        assertTrue(screen.get().isFinishing());
        // Destroying and then idling again lets whatever the screen's teardown queues run before
        // the test moves on.
        screen.destroy();
        StartedServices.idle();
    }

    static List<String> shown(Activity a, int list) {
        ListView view = a.findViewById(list);
        List<String> items = new ArrayList<>();
        // Each adapter item is cast to String and trimmed, so assertions compare the visible text
        // alone.
        for (int i = 0; i < view.getAdapter().getCount(); i++) items.add(((String) view.getAdapter().getItem(i)).trim());
        return items;
    }

    static void confirm() {
        // Both the delete and the generate flows ask for confirmation through this dialog button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.queren).performClick();
    }

    /** CommonPasswordManager reads the lock's list and hands it to DevicesSettingUp. */
    ActivityController<DevicesSettingUp> openCommonPasswords() throws Exception {
        // setup() runs the manager through create, start and resume; the idle after it lets the
        // service read the lock's list, after which the manager starts DevicesSettingUp.
        ActivityController<CommonPasswordManager> manager = Robolectric.buildActivity(CommonPasswordManager.class,
                fromDetails(CommonPasswordManager.class)).setup();
        StartedServices.idle();
        ActivityController<DevicesSettingUp> list = next(manager.get(), DevicesSettingUp.class);
        manager.destroy(); // it finished itself, leaving the service to DevicesSettingUp
        return list;
    }

    @Test
    public void deviceDetailsLeadsToThePasswordScreens() {
        DeviceDetails details = Robolectric.buildActivity(DeviceDetails.class,
                new Intent().putExtra("device_id", ID).putExtra("device_name", "前门")).setup().get();
        // The two arrays are parallel: index k pairs a button with the screen it must start.
        int[] buttons = { R.id.lin_locKCommonPasswordManager, R.id.Zeropassword, R.id.Longopen };
        Class<?>[] screens = { CommonPasswordManager.class, TemporaryPassword.class, LongOpenNormallyClosed.class };
        for (int k = 0; k < 3; k++) {
            details.findViewById(buttons[k]).performClick();
            // Only the third button opens a dialog first, and its kaiqi button has to be pressed
            // before the screen is started.
            if (k == 2) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.kaiqi).performClick();
            assertEquals(ID, started(details, screens[k]).getStringExtra("device_id"));
        }
    }

    @Test
    public void commonPasswordsAreListedDeletedAndAdded() throws Exception {
        lock.oneRequestAtATime = true; // after a delete the app rediscovers twice at once; a phone drops the second read
        lock.commonPasswords.put(0, new String[] { "阿姨", "123456" });
        lock.commonPasswords.put(1, new String[] { "爸爸", "654321" });
        ActivityController<DevicesSettingUp> list = openCommonPasswords();
        // The list shows the lock's slots in reverse key order, so slot 1 comes first.
        assertEquals(List.of("爸爸", "阿姨"), shown(list.get(), R.id.device_listview));

        ListView view = list.get().findViewById(R.id.device_listview);
        // Position 0 is the slot 1 entry, so after the delete only key 0 is left on the lock.
        view.performItemClick(null, 0, 0); // 爸爸
        confirm();
        StartedServices.idle(); // the service deletes, then reads the lock's list again
        assertEquals(List.of(0), new ArrayList<>(lock.commonPasswords.keySet()));
        assertEquals(List.of("阿姨"), shown(list.get(), R.id.device_listview));

        list.get().findViewById(R.id.device_add_pwdname).performClick();
        ActivityController<AddCommonPassword> add = next(list.get(), AddCommonPassword.class);
        ((EditText) add.get().findViewById(R.id.edit_name)).setText("小明");
        ((EditText) add.get().findViewById(R.id.edit_pwd)).setText("112233");
        add.get().findViewById(R.id.addpwd_complete).performClick();
        // The add screen finishes only after the lock has taken the entry, which it stores in the
        // freed slot 1.
        untilClosed(add);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] { "小明", "112233" }, lock.commonPasswords.get(1));

        list.destroy(); // back, and in again: the list read from the lock has it
        StartedServices.idle();
        assertEquals(List.of("小明", "阿姨"), shown(openCommonPasswords().get(), R.id.device_listview));
    }

    @Test
    public void aLockWithoutCommonPasswordsShowsNoneAndNothingToDelete() throws Exception {
        DevicesSettingUp list = openCommonPasswords().get();
        // An empty lock gives one placeholder row; resetting the dialog shadow first means the
        // null check below only sees a dialog opened by tapping that row.
        assertEquals(List.of("没有常用密码请点击右上角添加"), shown(list, R.id.device_listview));
        ShadowAlertDialog.reset();
        ((ListView) list.findViewById(R.id.device_listview)).performItemClick(null, 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void generatedTemporaryPasswordsAreStoredAndListed() throws Exception {
        ActivityController<TemporaryPassword> screen = Robolectric.buildActivity(TemporaryPassword.class,
                fromDetails(TemporaryPassword.class)).setup();
        // Before anything is stored the list holds just this placeholder row.
        assertEquals(List.of("本地没有常用密码"), shown(screen.get(), R.id.TemporaryPassword_listview));
        screen.get().findViewById(R.id.Generate_password).performClick();
        confirm();
        // Generating runs in GenerateSyncPassword, which finishes itself once done; by then the
        // lock holds five temporary passwords.
        untilClosed(next(screen.get(), GenerateSyncPassword.class));
        assertEquals(5, lock.temporaryPasswords.size());
        // The list is built again on the restart path, so cycling the lifecycle shows what was
        // stored, in the same order the lock holds it.
        screen.pause().stop().restart().resume();
        assertEquals(lock.temporaryPasswords, shown(screen.get(), R.id.TemporaryPassword_listview));
    }

    @Test
    public void syncStoresTheLocksTemporaryPasswordsAndNoneWhenItHasNone() throws Exception {
        // The store keeps a count under the lock id and each password under the id followed by its
        // index; one seeded entry lets the first sync show that a lock with none leaves nothing
        // listed.
        app.getSharedPreferences("TemporaryPassword", 0).edit().putInt(ID, 1).putString(ID + "0", "999999").commit();
        ActivityController<TemporaryPassword> screen = Robolectric.buildActivity(TemporaryPassword.class,
                fromDetails(TemporaryPassword.class)).setup();
        screen.get().findViewById(R.id.Sync_password).performClick();
        untilClosed(next(screen.get(), GenerateSyncPassword.class));
        screen.pause().stop().restart().resume();
        assertEquals(List.of("本地没有常用密码"), shown(screen.get(), R.id.TemporaryPassword_listview));

        // One of these starts with a zero, so the passwords must pass through as strings
        // unchanged.
        lock.temporaryPasswords.addAll(List.of("123456", "072581", "900000"));
        screen.get().findViewById(R.id.Sync_password).performClick();
        untilClosed(next(screen.get(), GenerateSyncPassword.class));
        screen.pause().stop().restart().resume();
        assertEquals(lock.temporaryPasswords, shown(screen.get(), R.id.TemporaryPassword_listview));
    }

    @Test
    public void longOpenAndNormallyClosedSetTheLocksMode() throws Exception {
        // Extra "v" selects the mode: v 0 must leave longOpen true and v 1 false; "t" carries the
        // title.
        String[] titles = { "门锁长开", "门锁长闭" };
        for (int v = 0; v < 2; v++) {
            untilClosed(Robolectric.buildActivity(LongOpenNormallyClosed.class, new Intent(app, LongOpenNormallyClosed.class)
                    .putExtra("v", v).putExtra("t", titles[v]).putExtra("device_id", ID)).setup());
            assertEquals(v == 0, lock.longOpen);
        }
        // Removing the id entry drops the stored key while the lock id under "0" remains.
        app.getSharedPreferences("value", 0).edit().remove(ID).commit();
        Robolectric.buildActivity(LongOpenNormallyClosed.class, new Intent(app, LongOpenNormallyClosed.class)
                .putExtra("v", 0).putExtra("t", titles[0]).putExtra("device_id", ID)).setup();
        StartedServices.idle(); // without a stored key nothing is written
        assertFalse(lock.longOpen);
    }

    @Test
    public void longOpenWritesNothingAfterAFailedTokenRead_andClosesTheLinkTheLockDrops() throws Exception {
        // The lock is told to fail the read it lists here, so the token step gets no answer.
        lock.failedReads.add(0xfff4);
        ActivityController<LongOpenNormallyClosed> screen = Robolectric.buildActivity(LongOpenNormallyClosed.class,
                new Intent(app, LongOpenNormallyClosed.class).putExtra("v", 0).putExtra("t", "门锁长开").putExtra("device_id", ID)).setup();
        StartedServices.idle();
        assertFalse(screen.get().isFinishing()); // nothing was set, so nothing reports done
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
        // The lock side drops the link; the app must then close the GATT client it opened for that
        // device.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        StartedServices.idle();
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void generatingStopsAskingTheLockOnceItHasThePasswords() throws Exception {
        // v 1 generates; idling must come to an end, which only happens if the service stops
        // asking the lock, and the five passwords are counted under the lock id.
        ActivityController<GenerateSyncPassword> screen = Robolectric.buildActivity(GenerateSyncPassword.class,
                fromDetails(GenerateSyncPassword.class).putExtra("v", 1)).setup();
        StartedServices.idle(); // the service runs on, with nothing left to read
        assertTrue(screen.get().isFinishing());
        assertEquals(5, app.getSharedPreferences("TemporaryPassword", 0).getInt(ID, 0));
    }

    @Test
    @Config(shadows = BluetoothTurningOn.class)
    public void thePasswordJobsWaitForBluetoothToTurnOn() throws Exception {
        // Each run starts with the adapter off under the BluetoothTurningOn shadow, and
        // untilClosed passes only once the job has completed.
        for (int v = 0; v < 2; v++) { // sync, then generate
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            untilClosed(Robolectric.buildActivity(GenerateSyncPassword.class,
                    fromDetails(GenerateSyncPassword.class).putExtra("v", v)).setup());
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The common-password read also completes after the adapter starts off, and an empty lock
        // shows the placeholder.
        assertEquals(List.of("没有常用密码请点击右上角添加"), shown(openCommonPasswords().get(), R.id.device_listview));
    }

    @Test
    public void withoutBluetoothTheScanEndsQuietlyAfterAMinute() {
        // With no Bluetooth support both services are started directly; advancing the main looper
        // by a minute fires their scan timers, and the test passes if nothing throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        for (Class<? extends Service> service : List.of(SyncPasswordService.class, CopyOfTemporaryPasswordService.class))
            Robolectric.buildService(service, fromDetails(service)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // each one's scan timer
    }

    @Test
    public void openingTheListAgainReadsItOnANewConnectionAndClosesTheOld() throws Exception {
        lock.commonPasswords.put(0, new String[] { "阿姨", "123456" });
        // The first list stays open, so reopening makes a second connection; exactly two GATT
        // clients exist and the first must be closed.
        openCommonPasswords(); // its list screen stays, and with it the service
        assertEquals(List.of("阿姨"), shown(openCommonPasswords().get(), R.id.device_listview));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void anAddTheLockRefusesIsNotShownAsDone() throws Exception {
        // The lock refuses the add write, so the add screen must stay open and the lock's list
        // must stay empty.
        lock.refusedWrite = 0xff21;
        ActivityController<DevicesSettingUp> list = openCommonPasswords();
        list.get().findViewById(R.id.device_add_pwdname).performClick();
        AddCommonPassword add = next(list.get(), AddCommonPassword.class).get();
        ((EditText) add.findViewById(R.id.edit_name)).setText("小明");
        ((EditText) add.findViewById(R.id.edit_pwd)).setText("112233");
        add.findViewById(R.id.addpwd_complete).performClick();
        StartedServices.idle();
        assertFalse(add.isFinishing());
        assertTrue(lock.commonPasswords.isEmpty());
    }
}
