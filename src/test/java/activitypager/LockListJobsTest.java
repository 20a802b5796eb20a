/*
 * Tests the MyDevice lock list and the DeviceDetails and Gateway screens it leads to. It uses a
 * signed-in main screen and a cloud holding A7, owned by alice, and B8, owned by bob, with a timed
 * key for alice. Each list change is awaited through synced, which runs an action and then waits
 * until MyDevice has installed a new MyAdapter, so the checks read a finished sync. Rows are read
 * from the wrapped adapter at index i, while clicks on the ListView use i + 1 because of the
 * header.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.next;
import static testsupport.Screens.started;
import static testsupport.Screens.text;

import adapter.MyAdapter;
import android.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.Offline;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class LockListJobsTest {
	private static final String KEY = "00112233445566778899aabbccddee"; // + two hex digits: a key for each lock
	private MainActivity main;

	@Before
	public void signedIn() {
		SignedIn.aliceOnTheCloud();
		// A7's battery "400" is what its row shows as 电量：中等.
		LockCloud.addLock("A7", KEY + "a7", 113, "alice", "前门").battery = "400";
		LockCloud.addLock("B8", KEY + "b8", 101, "bob", "车库");
		// Alice's timed key to B8 supplies the two-line period checked on B8's row.
		LockCloud.addKey("B8", "车库", "alice", "anytime", "2026-01-01 08:00", "2026-12-31 20:00");
		main = SignedIn.mainScreen().get();
	}

	@Test
	public void myDevicesListsTheSyncedLocksResyncsOnPullAndOpensDetails() {
		MyDevice d = openList();
		assertEquals(2, adapter(d).getCount());
		assertRow(d, 0, "车库", "智能锁", "电量：充足"); // newest first; battery "/" counts as full
		// The period is the start, then the end on a second line, indented to line up.
		assertEquals("有效期:2026-01-01 08:00\n             2026-12-31 20:00", text(row(d, 0), R.id.lockt_time));
		assertRow(d, 1, "前门", "联网锁", "电量：中等");
		// A7 is alice's own lock, so its period ends in FOREVER.
		assertTrue(text(row(d, 1), R.id.lockt_time).endsWith(LockCloud.FOREVER));

		// A lock added after the list is shown appears only after a pull, and as the newest it
		// takes row 0.
		LockCloud.addLock("C9", KEY + "c9", 201, "alice", "大门");
		pull(d);
		assertEquals(3, adapter(d).getCount());
		assertRow(d, 0, "大门", "门禁锁", null);

		// A7 is now at index 2, pushed down by C9.
		DeviceDetails details = details(d, 2);
		assertEquals("A7", text(details, R.id.device_id));
		assertEquals("前门", text(details, R.id.Device_name));
	}

	@Test
	public void renamingShowsTheNewNameWhichComesBackOnSync_anEmptyNameIsRefused() {
		MyDevice d = openList();
		DeviceDetails details = details(d, 1);
		// An empty name is refused at once, while the filled one needs the cloud's answer.
		details.findViewById(R.id.deviced_nicname).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.queren).performClick();
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());

		((TextView) dialog.findViewById(R.id.modify_new_name)).setText("后门");
		dialog.findViewById(R.id.queren).performClick();
		Wait.until(() -> "修改名字成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("后门", text(details, R.id.Device_name));
		// After a pull, row 1 shows the new name as it comes back from the cloud.
		pull(d);
		assertRow(d, 1, "后门", "联网锁", "电量：中等");
	}

	@Test
	public void deletingALockTakesItOffTheList() {
		MyDevice d = openList();
		DeviceDetails details = details(d, 1);
		// Deleting while offline fails and leaves DeviceDetails open; the second try must finish
		// it and remove A7 from the cloud.
		Offline.run(() -> {
			details.findViewById(R.id.delete_device).performClick();
			AlertDialog deleting = ShadowAlertDialog.getLatestAlertDialog();
			deleting.findViewById(R.id.shanchu).performClick();
			Wait.until(() -> !deleting.isShowing());
		});
		assertEquals("删除设备失败", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shanchu).performClick();
		Wait.until(details::isFinishing);
		assertEquals("删除设备成功", ShadowToast.getTextOfLatestToast());
		synchronized (LockCloud.class) {
			assertFalse(LockCloud.locks.containsKey("A7"));
		}
		// Only B8 is left after the pull.
		pull(d);
		assertEquals(1, adapter(d).getCount());
		assertRow(d, 0, "车库", "智能锁", "电量：充足");
	}

	@Test
	public void aRecycledRowShowsItsOwnBatteryAndPeriod() {
		LockCloud.addLock("C9", KEY + "c9", 201, "alice", "大门");
		MyDevice d = openList();
		View row = row(d, 0); // 大门, 门禁锁: no battery
		main.getSharedPreferences("time", 0).edit().remove("A7").commit(); // 前门 with no saved period
		// Reuses the view of row 0 for A7 at index 2; it must show A7's battery and an empty
		// period, not C9's values.
		row = adapter(d).getView(2, row, (ListView) d.findViewById(R.id.MyListView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.lockt_Electricity).getVisibility());
		assertEquals("", text(row, R.id.lockt_time));
	}

	@Test
	public void gatewayStateIsShownAndAnAnytimeKeyHidesTheAdminFeatures() {
		// G100 is tied to A7 on both sides: device_id on the gateway and bridgeNum on the lock.
		LockCloud.Gateway g = LockCloud.addGateway("G100", 1767225600000L, true);
		synchronized (LockCloud.class) {
			g.device_id = "A7";
			LockCloud.locks.get("A7").bridgeNum = "G100";
		}
		MyDevice d = openList();
		DeviceDetails details = details(d, 1);
		Wait.until(() -> "G100在线".equals(text(details, R.id.Gatewaynum)));
		assertEquals("前门在线", text(details, R.id.Device_name));
		synchronized (LockCloud.class) {
			g.online = false;
		}
		// A new DeviceDetails built with the same intent reads the gateway state again, now
		// offline.
		DeviceDetails again = Robolectric.buildActivity(DeviceDetails.class, details.getIntent()).setup().get();
		Wait.until(() -> "前门离线".equals(text(again, R.id.Device_name)));

		// Row 0 is B8, reached through alice's anytime key: its admin rows must be gone while
		// Longopen stays visible.
		DeviceDetails anytime = details(d, 0);
		for (int id : new int[] { R.id.lin_wangguan, R.id.yuanchengmimaguangli, R.id.lin_lock_manager, R.id.Zeropassword, R.id.gujianshengji }) {
			assertEquals(View.GONE, anytime.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, anytime.findViewById(R.id.Longopen).getVisibility());
	}

	@Test
	public void bindingAndUnbindingAGateway_oneBoundToAnotherLockIsRefused() {
		// G200 is already bound to B8, so binding it to A7 must be refused and keep the Gateway
		// screen open.
		LockCloud.addGateway("G100", 1767225600000L, true);
		LockCloud.Gateway taken = LockCloud.addGateway("G200", 1767225600000L, true);
		synchronized (LockCloud.class) {
			taken.device_id = "B8";
			LockCloud.locks.get("B8").bridgeNum = "G200";
		}
		MyDevice d = openList();
		DeviceDetails details = details(d, 1);
		Gateway gateway = gateway(details);
		((TextView) gateway.findViewById(R.id.wangguanhao)).setText("G200");
		gateway.findViewById(R.id.wancheng).performClick();
		Wait.until(() -> "请更换新网关".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(gateway.isFinishing());

		((TextView) gateway.findViewById(R.id.wangguanhao)).setText("G100");
		gateway.findViewById(R.id.wancheng).performClick();
		Wait.until(gateway::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// A new DeviceDetails must show G100 online after the binding.
		DeviceDetails back = Robolectric.buildActivity(DeviceDetails.class, details.getIntent()).setup().get();
		Wait.until(() -> "G100在线".equals(text(back, R.id.Gatewaynum)));

		Gateway bound = gateway(back);
		assertEquals("G100", text(bound, R.id.wangguanhao));
		((TextView) bound.findViewById(R.id.wangguanhao)).setText("");
		bound.findViewById(R.id.wancheng).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.queren).performClick();
		Wait.until(bound::isFinishing);
		synchronized (LockCloud.class) {
			assertNull(LockCloud.locks.get("A7").bridgeNum);
			assertNull(LockCloud.gateways.get("G100").device_id);
		}
	}

	/** MainActivity's 我的设备 opens the list; its start resyncs through MainActivity (OpenLock 4). */
	private MyDevice openList() {
		main.findViewById(R.id.mian_My_equipment).performClick();
		// MyDevice is only created here, not started, so synced can capture the adapter before the
		// sync that starting it triggers.
		ActivityController<MyDevice> c = Robolectric.buildActivity(MyDevice.class, started(main, MyDevice.class)).create();
		synced(c.get(), () -> c.start().resume().visible());
		return c.get();
	}

	/** Drags the list down past its header and lets go. */
	private static void pull(MyDevice d) {
		synced(d, () -> Screens.pull((ListView) d.findViewById(R.id.MyListView)));
	}

	/** MyDevice shows each finished sync in a new adapter. */
	private static void synced(MyDevice d, Runnable action) {
		// Compared by identity: any new MyAdapter instance marks a finished sync, even if its rows
		// are unchanged.
		MyAdapter before = adapter(d);
		action.run();
		Wait.until(() -> adapter(d) != before);
	}

	private static MyAdapter adapter(MyDevice d) {
		// The ListView wraps MyAdapter in a HeaderViewListAdapter because of the pull-to-refresh
		// header.
		return (MyAdapter) ((HeaderViewListAdapter) ((ListView) d.findViewById(R.id.MyListView)).getAdapter()).getWrappedAdapter();
	}

	private static View row(MyDevice d, int i) {
		// Builds a fresh view for row i instead of reading the one on screen.
		return adapter(d).getView(i, null, (ListView) d.findViewById(R.id.MyListView));
	}

	private static void assertRow(MyDevice d, int i, String name, String type, String battery) {
		View row = row(d, i);
		assertEquals(name, text(row, R.id.item3_apkname));
		assertEquals(type, text(row, R.id.lockt_ype));
		// A null battery skips that check, for rows whose battery is not asserted.
		if (battery != null) assertEquals(battery, text(row, R.id.lockt_Electricity));
	}

	private static DeviceDetails details(MyDevice d, int i) {
		ListView lv = (ListView) d.findViewById(R.id.MyListView);
		// Position i + 1 skips the header, and the id comes from the ListView's wrapping adapter
		// at that position.
		lv.performItemClick(row(d, i), i + 1, lv.getAdapter().getItemId(i + 1));
		return next(d, DeviceDetails.class).get();
	}

	private static Gateway gateway(DeviceDetails details) {
		// Opens the Gateway screen from the gateway row of DeviceDetails.
		details.findViewById(R.id.lin_wangguan).performClick();
		return next(details, Gateway.class).get();
	}
}
