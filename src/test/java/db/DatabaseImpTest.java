/*
 * Exercises DatabaseImp, the SQLite store of devices, clients, key mappings, unlock records and
 * temporary passwords, on the Robolectric application's database. Each test opens a DatabaseImp
 * before it runs and closes it afterwards. The device, client, mapping and record helpers build
 * model objects with fixed fields, so a test states only the parts that vary. The double-sync test
 * also opens the "Client_db" file read-only and counts the rows per table directly, so duplicate
 * rows cannot hide behind a de-duplicating query.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import model.Client;
import model.Device;
import model.Mapping;
import model.Password_Temp;
import model.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseImpTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseImp db;

    @Before
    public void open() {
        db = new DatabaseImp(context).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Every device built here has the same name, key, battery and type code; only the id and the
     * version vary.
     */
    private static Device device(String id, int version) {
        Device d = new Device();
        d.setId(id);
        d.setName("门");
        d.setKey("00112233445566778899aabbccddeeff");
        d.setBattery("90");
        d.setLocation("");
        d.setTypecode("3");
        d.setVersion_device(version);
        return d;
    }

    private static Client client(String id, String email) {
        Client c = new Client();
        c.setId(id);
        // The name is the email's first three characters, so an email shorter than three
        // characters would make substring throw.
        c.setName(email.substring(0, 3));
        c.setEmail(email);
        return c;
    }

    private static Mapping mapping(String deviceId, String email, String type, String status) {
        Mapping m = new Mapping();
        m.setDevice_id(deviceId);
        m.setEmail(email);
        m.setType(type);
        m.setStatus(status);
        m.setSent_by("");
        m.setDevice_name("前门");
        return m;
    }

    @Test
    public void createDeviceGivesTheCreatorAnActiveAdminKey() {
        // Creating a device also stores a mapping that makes the given client an active admin of
        // it, so nothing else is needed for the admin queries below.
        db.createDevice(device("A7", 1), client("u1", "alice"));
        assertEquals("admin", db.retrieveKeyType("alice", "A7"));
        assertEquals("active", db.retrieveKeyStatus("A7", "alice"));
        LinkedList<Device> admin = db.getActiveDevices("alice");
        assertEquals(1, admin.size());
        assertEquals("00112233445566778899aabbccddeeff", admin.get(0).getKey());
        assertEquals("admin", admin.get(0).getType());
        assertTrue(db.getActiveDevices("bob").isEmpty());
    }

    @Test
    public void recordsAndTemporaryPasswordsRoundTrip() {
        // Three records across two devices; A7 has ids 5 (time 1000) and 7 (time 3000).
        db.createRecord(record(5, "开锁", "A7", 1000));
        db.createRecord(record(6, "开锁", "B2", 2000));
        db.createRecord(record(7, "失败", "A7", 3000));
        // A device's records come back latest first: id 7 at time 3000 is ahead of id 5 at time
        // 1000, and B2's record is left out.
        LinkedList<Record> a7 = db.getRecords("A7");
        assertEquals(2, a7.size());
        assertEquals(7, a7.get(0).getId());
        assertEquals("失败", a7.get(0).getEvent());
        assertEquals("1", a7.get(0).getEvent_type());
        assertEquals(1000, a7.get(1).getDate().getTime());
        // sync: a known id rewrites the event, a new one is added, nothing doubles
        db.syncRecord(new ArrayList<Record>(Arrays.asList(record(5, "改", "A7", 1000), record(8, "开锁", "A7", 4000))));
        // After the sync there are four records, latest first: 8 at 4000, then 7, then 6, then 5
        // at 1000 with its event rewritten, so the known id was updated in place and not added
        // again.
        ArrayList<Record> all = db.getRecords();
        assertEquals(4, all.size());
        assertEquals(8, all.get(0).getId());
        assertEquals("改", all.get(3).getEvent());

        db.createTempPassword(new Password_Temp("p1", "111111", "A7", 0));
        db.createTempPassword(new Password_Temp("q1", "222222", "B2", 0));
        // Replacing A7's list removes p1 and leaves only p2, while B2's q1 is untouched.
        db.updatePasswordTemp("A7", new ArrayList<Password_Temp>(Arrays.asList(new Password_Temp("p2", "333333", "A7", 0))));
        // Marks p2 as used, which getUsed reads back as 1.
        db.updatePasswordUsed("p2", 1);
        LinkedList<Password_Temp> a7pw = db.getPasswordsTemp("A7");
        assertEquals(1, a7pw.size());
        assertEquals("333333", a7pw.get(0).getPassword());
        assertEquals(1, a7pw.get(0).getUsed());
        assertEquals("222222", db.getPasswordsTemp("B2").get(0).getPassword());
        // Clears only B2's temporary passwords.
        db.clearPasswordTemp("B2");
        assertTrue(db.getPasswordsTemp("B2").isEmpty());
    }

    private static Record record(long id, String event, String deviceId, long time) {
        Record r = new Record(id, event, deviceId, new Date(time));
        r.setEvent_type("1");
        return r;
    }

    @Test
    public void deleteClientWithDeviceRemovesTheDeviceAndAllItsKeys() {
        db.createDevice(device("A7", 1), client("u1", "alice"));
        db.createDevice(device("B2", 1), client("u1", "alice"));
        // Gives the second user an anytime key on A7, so deletion has to remove another user's
        // mapping as well.
        db.sendKey(client("u2", "bob"), mapping("A7", "bob", "anytime", "active"));
        // Deleting A7 through its admin removes the device row and every user's mapping on it,
        // while B2 and its mapping stay.
        db.deleteClientWithDevice("A7", "alice");
        assertFalse(db.deviceExist("A7"));
        assertFalse(db.mappingExist("alice", "A7"));
        assertFalse(db.mappingExist("bob", "A7"));
        assertTrue(db.deviceExist("B2"));
        assertTrue(db.mappingExist("alice", "B2"));
    }

    @Test
    public void syncDeviceTwiceKeepsNoDuplicatesAndFollowsTheServer() {
        // OLD is stored locally but is not in the server's device list, so the sync is expected to
        // delete it.
        db.createDevice(device("OLD", 1), client("u1", "alice"));
        ArrayList<Client> clients = new ArrayList<Client>(Arrays.asList(client("u1", "alice"), client("u2", "bob")));
        ArrayList<Device> devices = new ArrayList<Device>(Arrays.asList(device("A7", 1)));
        // carol is not among the clients: she gets a placeholder client
        ArrayList<Mapping> mappings = new ArrayList<Mapping>(Arrays.asList(mapping("A7", "alice", "admin", "active"),
                mapping("A7", "bob", "anytime", "pending"), mapping("A7", "carol", "anytime", "active")));
        // First sync, then a local rename, then a second sync in which the second user's key turns
        // active and A7's version goes from 1 to 2.
        db.syncDevice(clients, mappings, devices, "alice");
        // The second sync keeps this local name even though the mapping still carries the old one,
        // while the status and version follow the server.
        db.setDeviceName("A7", "后门");
        mappings.set(1, mapping("A7", "bob", "anytime", "active"));
        devices.set(0, device("A7", 2));
        db.syncDevice(clients, mappings, devices, "alice");

        assertFalse(db.deviceExist("OLD"));
        assertEquals("active", db.retrieveKeyStatus("A7", "bob"));
        assertEquals("2", db.getDeviceVersion("A7"));
        assertEquals("后门", db.retrieveDeviceName("A7"));
        // The third email has no client entry, so a placeholder client is stored whose name is the
        // first three characters of its email followed by "...".
        assertEquals("car...", db.retrieveClientName("carol"));
        // allClients for the signed-in email returns 2, while the table holds 3 client rows.
        assertEquals(2, db.allClients("alice").size());
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("Client_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Three clients, one device (OLD gone, A7 stored once) and three mappings after two syncs,
        // so no row was inserted twice.
        assertEquals(3, DatabaseUtils.queryNumEntries(raw, "ClientTable"));
        assertEquals(1, DatabaseUtils.queryNumEntries(raw, "DeviceTable"));
        assertEquals(3, DatabaseUtils.queryNumEntries(raw, "MappingTable"));
        raw.close();
    }

    @Test
    public void unknownIdsGiveTheFallbacks_aLockWithoutADeviceRowIsListedAsNull() {
        db.createDevice(device("A7", 1), client("u1", "alice"));
        // Lookups with unknown ids return fallbacks: a null client id but the email itself as the
        // name, "" as the key, and "0" for auto-connect.
        assertNull(db.retrieveClientId("nobody"));
        assertEquals("nobody", db.retrieveClientName("nobody"));
        assertEquals("", db.retrieveKey("Z9"));
        assertEquals("0", db.device_auto_connect("Z9"));
        assertNull(db.getClient("Z9", "alice"));
        assertNull(db.getClient("A7", "nobody"));
        // a key sync brings a mapping for a lock whose device row is not stored
        db.syncKey(new ArrayList<Client>(Arrays.asList(client("u1", "alice"))), new ArrayList<Mapping>(Arrays.asList(
                mapping("A7", "alice", "admin", "active"), mapping("Z9", "alice", "anytime", "active"))));
        // One entry is listed per mapping, in order: A7 has a device row, while Z9 has only a
        // mapping, so its slot holds null.
        LinkedList<Device> listed = db.getDevices("alice");
        assertEquals(2, listed.size());
        assertEquals("A7", listed.get(0).getId());
        assertNull(listed.get(1));
    }
}
