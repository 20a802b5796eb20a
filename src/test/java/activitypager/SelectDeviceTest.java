/*
 * Feeds a sync reply with one device and one admin mapping through SyncJsonAnalyze.JsonAnalyze,
 * then opens SelectDevice and checks that it lists that lock under its mapped name and type label,
 * and that tapping the row sets result code 1 with the lock's id and name.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import analyze.SyncJsonAnalyze;
import cn.com.evvoro.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceTest {

    @Test
    public void listsTheSyncedLocksAndReturnsThePickedOne() {
        // The reply is parsed before the screen is built, so the list it builds on setup contains
        // this lock.
        SyncJsonAnalyze.JsonAnalyze("{\"status\":1,\"devices\":["
                + "{\"device_id\":\"A7\",\"device_key\":\"00112233445566778899aabbccddeeff\",\"device_battery\":\"490\",\"typecode\":201,\"device_version\":\"12\"}],"
                + "\"mappings\":[{\"id\":\"1\",\"device_id\":\"A7\",\"device_name\":\"前门\",\"email\":\"alice\",\"type\":\"admin\","
                + "\"start_time\":\"2026-01-01 00:00\",\"expire_time\":\"2027-01-01 00:00\"}],\"users\":[]}",
                RuntimeEnvironment.getApplication());
        SelectDevice activity = Robolectric.buildActivity(SelectDevice.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.MyListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("前门", ((TextView) row.findViewById(R.id.item3_apkname)).getText().toString());
        assertEquals("门禁锁", ((TextView) row.findViewById(R.id.lockt_ype)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Tapping the row sets result code 1 and returns the picked lock in the result intent.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("A7", result.getStringExtra("device_id"));
        assertEquals("前门", result.getStringExtra("device_name"));
    }
}
