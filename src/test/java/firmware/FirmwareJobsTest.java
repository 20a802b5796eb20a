/*
 * Runs the firmware path from end to end. DownloadFirmwareActivity asks the test cloud for the
 * latest version for the lock's type code, downloads the image to a fixed file, and opens
 * FwUpdateActivity. FwUpdateActivity sends the image to a simulated lock over OAD, and the new
 * version is then reported to the cloud and stored in the local database. The setup builds the
 * state both screens read: a signed-in user, the lock's type code and version in "typecode", a
 * device row in DatabaseImp, and a 64-byte image published as version 11 for a lock at version 10.
 * Tests wait for background work with Wait.until or StartedServices.idle.
 */
package firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;
import static testsupport.Screens.text;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import db.DatabaseImp;
import java.io.File;
import java.nio.file.Files;
import lockstub.StandInLock;
import lockstub.StartedServices;
import model.Client;
import model.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import tasks.UpdateDeviceVersioinTask;
import tasks.UpdateDownloadVersionTask;
import testsupport.Offline;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
	private static final String KEY = "00112233445566778899aabbccddeeff";
	private static final File FILE = new File("/sdcard/0201.bin"); // where the download puts type 201's image
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] image = new byte[64]; // OAD image: [crc 2][crc 2][version<<1 2][length in words 2]['EEEE']...
	private DatabaseImp db;

	@Before
	public void setUp() throws Exception {
		LockCloud.start();
		LockCloud.reset();
		LockCloud.addUser("alice", "pw", "爱丽丝");
		// The cloud holds this lock at version 10, one below the published image, so a download is
		// offered.
		LockCloud.addLock("Sk000001", KEY, 201, "alice", "前门").version = "10";
		// Bytes from index 12 onward hold their own index, forming a recognisable body after the
		// 12-byte header.
		for (int i = 12; i < image.length; i++) image[i] = (byte) i;
		// 22 is 11 shifted left by one, and 16 words of 4 bytes make the 64-byte array length;
		// both crc fields stay zero.
		System.arraycopy(new byte[] {22, 0, 16, 0, 'E', 'E', 'E', 'E'}, 0, image, 4, 8); // version 11, 64 bytes
		LockCloud.setFirmware("0201", 11, image);
		app.getSharedPreferences("user", 0).edit().putString("username", "alice").putString("password", "pw").commit();
		// as MainActivity's sync leaves them: type code and version of the lock
		app.getSharedPreferences("typecode", 0).edit().putString("Sk000001", "201").putString("Sk0000011", "10").commit();
		// The folder has to exist before the download can write the file into it.
		new File("/sdcard").mkdirs(); // the device's storage folder
		// Removes any image left over, so each test starts with nothing downloaded.
		FILE.delete();
		db = new DatabaseImp(app).open();
		Device d = new Device();
		d.setId("Sk000001");
		d.setName("前门");
		d.setKey(KEY);
		d.setBattery("100");
		d.setLocation("");
		d.setTypecode("201");
		d.setVersion_device(10);
		Client c = new Client();
		c.setId("1");
		c.setName("爱丽丝");
		c.setEmail("alice");
		db.createDevice(d, c);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		db.close();
		FILE.delete();
	}

	/**
	 * Builds the extras both screens read: lock id, name, type code and the latest version, which
	 * is null when FwUpdateActivity is opened directly.
	 */
	private static Intent intent(Class<?> screen, String lastVersion) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("BLE_DEVICE_ID", "Sk000001")
				.putExtra("BLE_DEVICE_NAME", "前门").putExtra("BLE_DEVICE_TYPECODE", "0201").putExtra("LAST_VERSION", lastVersion);
	}

	@Test
	public void downloadThenUpdateSendsTheImageToTheLockAndReportsItsNewVersion() throws Exception {
		StandInLock lock = new StandInLock("Sk000001", KEY);
		DownloadFirmwareActivity download = Robolectric.buildActivity(DownloadFirmwareActivity.class,
				intent(DownloadFirmwareActivity.class, "11")).setup().get();
		assertEquals("最新固件需下载", ShadowToast.getTextOfLatestToast());
		// the latest version is asked for the lock's own type code and kept for the next visit
		Wait.until(() -> app.getSharedPreferences("typecode", 0).contains("0201"));
		assertEquals("11", app.getSharedPreferences("typecode", 0).getString("0201", null));

		download.findViewById(R.id.btnDownloadFW).performClick();
		Wait.until(() -> download.findViewById(R.id.btnUpdateFW).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, download.findViewById(R.id.btnDownloadFW).getVisibility());
		assertEquals("新固件已下载，可以升级", text(download, R.id.tv_up_to_date));
		// The downloaded file has to match the published image byte for byte.
		assertArrayEquals(image, Files.readAllBytes(FILE.toPath()));

		download.findViewById(R.id.btnUpdateFW).performClick();
		FwUpdateActivity oad = next(download, FwUpdateActivity.class).get();
		StartedServices.idle();
		// The lock reports its current image as version 10 with 0 bytes, and the file is read as
		// version 11 with 64 bytes, from the header traced above.
		assertEquals("当前镜像：版本 10（A），0 字节", text(oad, R.id.tw_target));
		assertEquals("新镜像：版本 11（A），64 字节", text(oad, R.id.tw_file));

		oad.findViewById(R.id.btn_start).performClick();
		assertEquals("正在升级，请勿离开…", text(oad, R.id.tw_info));
		StartedServices.idle();
		// The lock received the whole image and now reports version 11, with the progress bar at
		// 100.
		assertArrayEquals(image, lock.image);
		assertEquals(11, lock.version);
		assertEquals(100, ((ProgressBar) oad.findViewById(R.id.pb_progress)).getProgress());
		assertEquals("当前镜像：版本 11（A），64 字节", text(oad, R.id.tw_target));
		assertEquals("升级成功", text(oad, R.id.tw_info));
		assertEquals("设备版本更新成功", ShadowToast.getTextOfLatestToast());
		// The new version reached both the cloud's lock entry and the local device row.
		synchronized (LockCloud.class) {
			assertEquals("11", LockCloud.locks.get("Sk000001").version);
		}
		assertEquals("11", db.getDeviceVersion("Sk000001"));
	}

	@Test
	public void failedDownloadsSayConnectionErrorAndKeepNoImage_aRetryDownloads() throws Exception {
		DownloadFirmwareActivity download = Robolectric.buildActivity(DownloadFirmwareActivity.class,
				intent(DownloadFirmwareActivity.class, "11")).setup().get();

		// A directory at the file's path makes writing the image fail, which gives the same toast
		// as the refused login below.
		FILE.mkdirs(); // the image cannot be written there
		assertEquals("连接错误", toastAfterDownload(download));
		FILE.delete();
		// A wrong password makes the cloud refuse the download request.
		app.getSharedPreferences("user", 0).edit().putString("password", "old").commit(); // the cloud refuses: 403
		assertEquals("连接错误", toastAfterDownload(download));
		// Neither failure leaves a file behind, so FwUpdateActivity finds nothing to send.
		assertFalse(FILE.exists());

		app.getSharedPreferences("user", 0).edit().putString("password", "pw").commit();
		download.findViewById(R.id.btnDownloadFW).performClick();
		Wait.until(() -> download.findViewById(R.id.btnUpdateFW).getVisibility() == View.VISIBLE);
		assertArrayEquals(image, Files.readAllBytes(FILE.toPath()));
	}

	/**
	 * Resets the toasts first, so the wait ends only on a toast raised by this click.
	 */
	private static String toastAfterDownload(DownloadFirmwareActivity download) {
		ShadowToast.reset();
		download.findViewById(R.id.btnDownloadFW).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void upToDateLockOffersNoDownload_noImageIsNotSent_aDeletedLockIsRemovedLocally() throws Exception {
		// The stored version now equals the latest, so neither button is shown.
		app.getSharedPreferences("typecode", 0).edit().putString("Sk0000011", "11").commit();
		DownloadFirmwareActivity download = Robolectric.buildActivity(DownloadFirmwareActivity.class,
				intent(DownloadFirmwareActivity.class, "11")).setup().get();
		assertEquals("已是最新固件", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, download.findViewById(R.id.btnDownloadFW).getVisibility());
		assertEquals(View.GONE, download.findViewById(R.id.btnUpdateFW).getVisibility());

		StandInLock lock = new StandInLock("Sk000001", KEY);
		// Opened with no downloaded file, the OAD screen refuses to start, and the lock keeps a
		// null image and version 10.
		FwUpdateActivity oad = Robolectric.buildActivity(FwUpdateActivity.class, intent(FwUpdateActivity.class, null)).setup().get();
		StartedServices.idle();
		assertEquals("没有找到已下载的固件", text(oad, R.id.tw_file));
		oad.findViewById(R.id.btn_start).performClick();
		assertEquals("没有可升级的镜像", ShadowToast.getTextOfLatestToast());
		StartedServices.idle();
		assertNull(lock.image);
		assertEquals(10, lock.version);

		// the cloud no longer has the lock: the report answers status 3
		synchronized (LockCloud.class) {
			// Removes the lock from the cloud under its monitor, so the version report meets an
			// unknown lock.
			LockCloud.locks.remove("Sk000001");
		}
		// After that answer, the device row is deleted locally and the screen finishes.
		new UpdateDeviceVersioinTask(oad, "alice", "pw", "Sk000001", "前门", "11", "0201").run();
		Wait.until(() -> "设备已被删除".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(db.deviceExist("Sk000001"));
		assertTrue(oad.isFinishing());
	}

	@Test
	public void aRequestThatCannotReachTheCloudIsNoSuccess() throws Exception {
		DownloadFirmwareActivity download = Robolectric.buildActivity(DownloadFirmwareActivity.class,
				intent(DownloadFirmwareActivity.class, "11")).setup().get();
		Wait.until(() -> app.getSharedPreferences("typecode", 0).contains("0201")); // its own version check is done
		// A successful report first shows the cloud answers, so each later failure comes from the
		// request being cut off.
		Runnable report11 = new UpdateDeviceVersioinTask(download, "alice", "pw", "Sk000001", "前门", "11", "0201");
		report11.run();
		assertEquals("设备版本更新成功", ShadowToast.getTextOfLatestToast());
		// each request below fails right after one that was answered
		Offline.run(() -> new UpdateDownloadVersionTask(download, "Sk000001", download.findViewById(R.id.btnDownloadFW),
				download.findViewById(R.id.btnUpdateFW), download.findViewById(R.id.tv_up_to_date), "0201", download).run());
		// The version request fails with a connection toast and leaves the update button hidden.
		assertEquals("连接异常", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, download.findViewById(R.id.btnUpdateFW).getVisibility());
		// Reconnects with a report that succeeds before the next request is cut off.
		report11.run();
		Offline.run(new UpdateDeviceVersioinTask(download, "alice", "pw", "Sk000001", "前门", "12", "0201"));
		assertEquals("连接异常", ShadowToast.getTextOfLatestToast());
		// The failed report of 12 leaves the local version at 11.
		assertEquals("11", db.getDeviceVersion("Sk000001"));
	}
}
