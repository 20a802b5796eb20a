/*
 * Checks SyncJsonAnalyze.JsonAnalyze, which takes a sync reply and a Context, writes the reply's
 * devices, key mappings and users into the "value", "typecode", "time" and "user"
 * SharedPreferences files, and returns 1 or 0. The tests read those files back key by key. Two
 * tests also register a callback through CallBack to see whether the sync invokes it, and each
 * clears it again in a finally block, so no later test runs with a callback left behind.
 */
package analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncJsonAnalyzeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The reply has one device, A7, with two mappings: an admin key for the first user and an
     * anytime key for the second, plus a nickname for each user.
     */
    private static final String REPLY = "{\"status\":1,"
            + "\"devices\":[{\"device_id\":\"A7\",\"device_key\":\"00112233445566778899aabbccddeeff\","
            + "\"device_battery\":\"/\",\"typecode\":3,\"device_version\":\"12\"}],"
            + "\"mappings\":[{\"id\":\"1\",\"device_id\":\"A7\",\"device_name\":\"前门\",\"email\":\"alice\","
            + "\"type\":\"admin\",\"start_time\":\"2026-01-01 00:00\",\"expire_time\":\"2027-01-01 00:00\"},"
            + "{\"id\":\"2\",\"device_id\":\"A7\",\"device_name\":\"前门\",\"email\":\"bob\","
            + "\"type\":\"anytime\",\"start_time\":\"2026-02-01 00:00\",\"expire_time\":\"2026-03-01 00:00\"}],"
            + "\"users\":[{\"email\":\"alice\",\"nickname\":\"爱丽丝\"},{\"email\":\"bob\",\"nickname\":\"鲍勃\"}]}";

    @Test
    public void spreadsAReplyOverTheFourPreferenceFiles() {
        // The username has to be stored before the sync, because the range kept under the bare
        // device id comes from the mapping whose email matches it.
        prefs("user").edit().putString("username", "alice").commit();
        // A leftover entry shows that the "time" file is emptied before it is refilled.
        prefs("time").edit().putString("stale", "x").commit();

        assertEquals(1, SyncJsonAnalyze.JsonAnalyze(REPLY, context));

        SharedPreferences value = prefs("value");
        // Key layout traced: "0" holds the first device id, the device id maps to its key, the key
        // maps to "battery,typecode", and the device id plus the mapping index ("A70", "A71")
        // holds that mapping's device name.
        assertEquals("A7", value.getString("0", null));
        assertEquals("00112233445566778899aabbccddeeff", value.getString("A7", null));
        // "/" battery is stored as 500 beside the type code
        assertEquals("500,3", value.getString("00112233445566778899aabbccddeeff", null));
        assertEquals("前门", value.getString("A70", null));
        assertEquals("前门", value.getString("A71", null));
        assertTrue(value.getString("list", "").contains("device_name=前门"));

        // In "typecode", the device id gives the type code, and the device id plus "1" gives the
        // device version.
        assertEquals("3", prefs("typecode").getString("A7", null));
        assertEquals("12", prefs("typecode").getString("A71", null));

        SharedPreferences time = prefs("time");
        assertNull(time.getString("stale", null));
        // The device id followed by an email gives that user's key type.
        assertEquals("admin", time.getString("A7alice", null));
        assertEquals("anytime", time.getString("A7bob", null));
        // only the logged-in user's range is kept
        assertEquals("2027-01-01 00:00,2026-01-01 00:00", time.getString("A7", null));

        assertEquals("爱丽丝", prefs("user").getString("alice", null));
        assertEquals("鲍勃", prefs("user").getString("bob", null));
    }

    @Test
    public void aShortOrUnparsableReplyAfterAGoodSyncIsAFailureAndKeepsTheDevices() {
        // A successful sync comes first, so the failures below can be shown to leave its stored
        // devices in place.
        assertEquals(1, SyncJsonAnalyze.JsonAnalyze(REPLY, context));
        final boolean[] called = {false};
        new SyncJsonAnalyze().CallBack(() -> called[0] = true);
        try {
            // A status 0 reply returns 0 and must not invoke the callback.
            assertEquals(0, SyncJsonAnalyze.JsonAnalyze("{\"status\":0}", context));
            assertFalse(called[0]);
            // Text that is not JSON also returns 0 instead of throwing.
            assertEquals(0, SyncJsonAnalyze.JsonAnalyze("<html><body>502 Bad Gateway</body></html>", context));
        } finally {
            new SyncJsonAnalyze().CallBack(null);
        }
        assertEquals("A7", prefs("value").getString("0", null));
        assertEquals("00112233445566778899aabbccddeeff", prefs("value").getString("A7", null));
    }

    @Test
    public void aReplyBrokenMidWayKeepsWhatWasStoredAndStillCallsBack() {
        // The mapping has no id, email or type, and there are no users, yet the sync still returns
        // 1 and invokes the callback.
        String broken = "{\"status\":1,\"devices\":[{\"device_id\":\"B1\",\"device_key\":\"k1\","
                + "\"device_battery\":\"90\",\"typecode\":\"x\",\"device_version\":\"2\"}],"
                + "\"mappings\":[{\"device_id\":\"B1\",\"device_name\":\"后门\"}]}";
        final boolean[] called = {false};
        new SyncJsonAnalyze().CallBack(() -> called[0] = true);
        try {
            assertEquals(1, SyncJsonAnalyze.JsonAnalyze(broken, context));
        } finally {
            new SyncJsonAnalyze().CallBack(null);
        }
        // a non-numeric typecode is kept as 0; the device is stored before the break
        assertEquals("90,0", prefs("value").getString("k1", null));
        assertTrue(called[0]);
    }
}
