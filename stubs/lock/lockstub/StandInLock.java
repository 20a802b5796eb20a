/*
 * Stand-in for the app's Bluetooth LE lock, for tests only (it is not the lock's firmware). On
 * Robolectric's Bluetooth shadows it advertises under its device id to every LE scan the app starts,
 * takes the app's GATT connection and serves the lock's services: 0000fff0 (fff1 pairing flag,
 * fff2 key, fff3 commands, fff4 token, fff5 battery, fff6 end of pairing, fff8 type code), 0000ff20
 * (ff21-ff27 common and temporary passwords, open only after a 0x02 frame in the same connection
 * or while pairing) and the OAD service f000ffc0 (ffc1 image header, ffc2 image blocks). A frame on
 * fff3 is [cmd][AES-128/ECB/NoPadding(token) with the lock's key] and counts only against the last
 * token served on fff4 in that connection, once. Its state is in the public fields.
 * The lock acts when the app makes a request; the answer reaches the app's callback later, posted
 * to the main looper, and not at all once the app has closed that BluetoothGatt. With
 * oneRequestAtATime set it also keeps the phone stack's rule: a read or write made while another
 * awaits its answer is dropped (a connection-state callback ends the wait).
 */
package lockstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class StandInLock {
	private static final int REFUSED = 0x80; // ATT application error
	private static final int TEMPORARY = 5; // passwords made by one ff25 write
	private static final List<Integer> READ = List.of(0xfff1, 0xfff2, 0xfff4, 0xfff5, 0xfff8,
			0xff22, 0xff23, 0xff26, 0xff27, 0xf000ffc1);
	private static final List<Integer> WRITE = List.of(0xfff3, 0xfff6, 0xff21, 0xff24, 0xff25,
			0xf000ffc1, 0xf000ffc2);
	private static final SecureRandom random = new SecureRandom();
	private static final List<StandInLock> locks = new ArrayList<>();
	private static Application app;

	public final String id, key, address;
	public String typecode = "0101"; // hex, as read from fff8
	public int battery = 100, version = 10;
	public boolean pairing, paired, longOpen;
	public Boolean advertisedPairing; // a stale advertisement: the pairing state it still shows (null: the lock's own)
	public boolean oneRequestAtATime; // see the top comment; off by default
	public final Set<Integer> failedReads = new HashSet<>(); // characteristics (e.g. 0xfff4) whose reads it answers with an error; none by default
	public int refusedWrite; // opt-in: a characteristic (e.g. 0xff21) whose writes the lock refuses (0: none)
	public int opened;
	public final TreeMap<Integer, String[]> commonPasswords = new TreeMap<>(); // slot -> {name, digits}
	public final List<String> temporaryPasswords = new ArrayList<>();
	public byte[] image; // last firmware image taken over OAD
	private final BluetoothDevice device;
	private final Set<BluetoothAdapter.LeScanCallback> seenBy = new HashSet<>();

	/** A lock in range of the phone; key is its 16-byte key in hex. */
	public StandInLock(String id, String key) {
		StartedServices.mark();
		this.id = id;
		this.key = key;
		address = String.format("4C:4B:00:00:00:%02X", inRange().size() + 1);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(id);
		shadowOf(device).setGattConnectionInterceptor(this::connect);
		locks.add(this);
	}

	private static List<StandInLock> inRange() {
		if (app != RuntimeEnvironment.getApplication()) { // a new test
			app = RuntimeEnvironment.getApplication();
			locks.clear();
		}
		return locks;
	}

	/** Sends each lock's advertisement once to each LE scan that has not seen it yet. */
	static boolean advertise() {
		boolean any = false;
		for (StandInLock lock : inRange()) {
			lock.seenBy.retainAll(scans());
			for (BluetoothAdapter.LeScanCallback scan : scans()) {
				if (!lock.seenBy.add(scan)) continue;
				any = true;
				post(() -> {
					if (scans().contains(scan)) scan.onLeScan(lock.device, -50, lock.scanRecord());
				});
			}
		}
		return any;
	}

	private static Set<BluetoothAdapter.LeScanCallback> scans() {
		return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
	}

	// Flags; a 16-bit service list (Slock units: holding ff10 means not pairing); the name; maker
	// data whose 6th byte is the state (Sk locks: 1 pairing, 0 not); zero padding as a phone gives.
	private byte[] scanRecord() {
		boolean pairing = advertisedPairing != null ? advertisedPairing : this.pairing;
		byte[] name = id.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(62).put(new byte[] {2, 1, 6, 3, 3, (byte) (pairing ? 0xf0 : 0x10), (byte) 0xff})
				.put((byte) (name.length + 1)).put((byte) 9).put(name)
				.put(new byte[] {6, (byte) 0xff, 0, 0, 0, 0, (byte) (pairing ? 1 : 0)}).array();
	}

	private void connect(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		List<BluetoothGattService> table = List.of(service(0xfff0, 0xfff1, 0xfff2, 0xfff3, 0xfff4, 0xfff5, 0xfff6, 0xfff8),
				service(0xff20, 0xff21, 0xff22, 0xff23, 0xff24, 0xff25, 0xff26, 0xff27), service(0xf000ffc0, 0xf000ffc1, 0xf000ffc2));
		table.forEach(shadow::addDiscoverableService);
		shadow.setGattCallback(new Session(gatt, shadow.getGattCallback(), table));
		if (Looper.myLooper() == Looper.getMainLooper()) {
			gatt.connect(); // its callback runs once the app's code returns to the looper
		} else { // the link comes up after the connecting thread has gone on with its work
			Thread caller = Thread.currentThread();
			new Thread(() -> {
				try {
					caller.join(100);
				} catch (InterruptedException e) {
				}
				gatt.connect();
			}).start();
		}
	}

	private static BluetoothGattService service(int uuid, int... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int c : characteristics) {
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
					(READ.contains(c) ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
							| (WRITE.contains(c) ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			ch.setValue(new byte[0]); // Robolectric answers no read of a characteristic without a value
			service.addCharacteristic(ch);
		}
		return service;
	}

	private static UUID uuid(int c) { // 16-bit codes on the Bluetooth base, 32-bit ones on TI's OAD base
		return c >>> 16 == 0 ? new UUID((long) c << 32 | 0x1000L, 0x800000805f9b34fbL)
				: new UUID((long) c << 32 | 0x04514000L, 0xb000000000000000L);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private byte[] read(Session s, int c) {
		if (failedReads.contains(c)) return null;
		switch (c) {
		case 0xfff1: return new byte[] {(byte) (pairing ? 1 : 0)};
		case 0xfff2: return pairing ? bytes(key) : new byte[0];
		case 0xfff4: random.nextBytes(s.token = new byte[16]); return s.token.clone();
		case 0xfff5: return new byte[] {(byte) (battery >> 8), (byte) battery}; // big-endian, e.g. 0x00,0x64 for 100
		case 0xfff8: return bytes(typecode);
		case 0xf000ffc1: // OAD image header: version<<1 (bit 0 the image kind), length in words, uid
			int v = version << 1, n = image == null ? 0 : image.length / 4;
			return new byte[] {(byte) v, (byte) (v >> 8), (byte) n, (byte) (n >> 8), 'E', 'E', 'E', 'E'};
		}
		if (!s.managed && !pairing) return null;
		switch (c) {
		case 0xff23: // the count in decimal digits read as hex, e.g. 10 -> 0x10; restarts the ff22 list
			s.next22 = 0;
			return new byte[] {(byte) Integer.parseInt("" + commonPasswords.size(), 16)};
		case 0xff22: // next entry: [slot][name padded with '#' to 12 bytes]
			List<Map.Entry<Integer, String[]>> list = new ArrayList<>(commonPasswords.entrySet());
			if (s.next22 >= list.size()) return new byte[0];
			Map.Entry<Integer, String[]> e = list.get(s.next22++);
			String name = e.getValue()[0];
			while (name.getBytes(StandardCharsets.UTF_8).length < 12) name += "#";
			return ByteBuffer.allocate(1 + name.getBytes(StandardCharsets.UTF_8).length)
					.put((byte) (int) e.getKey()).put(name.getBytes(StandardCharsets.UTF_8)).array();
		case 0xff27: // restarts the ff26 list
			s.next26 = 0;
			return new byte[] {(byte) temporaryPasswords.size()};
		case 0xff26: // next temporary password, one byte a digit
			if (s.next26 >= temporaryPasswords.size()) return new byte[0];
			byte[] digits = temporaryPasswords.get(s.next26++).getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < digits.length; i++) digits[i] -= '0';
			return digits;
		}
		return null;
	}

	private int write(Session s, int c, byte[] v) {
		if (c == refusedWrite) return REFUSED;
		switch (c) {
		case 0xfff3:
			byte[] token = s.token;
			s.token = null;
			if (v.length != 17 || token == null || !Arrays.equals(Arrays.copyOfRange(v, 1, 17), aes(token))) return REFUSED;
			switch (v[0]) {
			case 1: opened++; return 0;
			case 2: s.managed = true; return 0;
			case 3: longOpen = true; return 0;
			case 4: longOpen = false; return 0;
			}
			return REFUSED;
		case 0xfff6:
			if (!pairing) return REFUSED;
			pairing = false;
			paired = true;
			return 0;
		case 0xf000ffc1: // a new image's header starts a transfer
			if (v.length >= 8) {
				s.image = new byte[4 * word(v, 2)];
				s.newVersion = word(v, 0) >> 1;
			}
			return 0;
		case 0xf000ffc2: // [block number, 2 bytes LE][16 bytes]; the last block installs the image
			if (s.image == null) return REFUSED;
			int at = 16 * word(v, 0);
			System.arraycopy(v, 2, s.image, at, Math.min(v.length - 2, s.image.length - at));
			if (at + 16 >= s.image.length) {
				image = s.image;
				version = s.newVersion;
				s.image = null;
			}
			return 0;
		}
		if (!s.managed && !pairing) return REFUSED;
		switch (c) {
		case 0xff21: // name (UTF-8, '#'-padded to 12 bytes) then one byte a digit
			int n = v.length;
			while (n > 0 && v[n - 1] >= 0 && v[n - 1] <= 9) n--;
			StringBuilder digits = new StringBuilder();
			for (int i = n; i < v.length; i++) digits.append(v[i]);
			for (int slot = 0; slot < 10; slot++) {
				if (!commonPasswords.containsKey(slot)) {
					commonPasswords.put(slot, new String[] {new String(v, 0, n, StandardCharsets.UTF_8).replace("#", ""), digits.toString()});
					return 0;
				}
			}
			return REFUSED;
		case 0xff24:
			return v.length == 1 && commonPasswords.remove((int) v[0]) != null ? 0 : REFUSED;
		case 0xff25:
			temporaryPasswords.clear();
			for (int i = 0; i < TEMPORARY; i++) temporaryPasswords.add(String.format("%06d", random.nextInt(1000000)));
			return 0;
		}
		return REFUSED;
	}

	private byte[] aes(byte[] token) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(key), "AES"));
			return cipher.doFinal(token);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static int word(byte[] v, int at) {
		return (v[at] & 0xff) | (v[at + 1] & 0xff) << 8;
	}

	/** One GATT connection: the lock's side of it, and the app's callback it answers later. */
	private class Session extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final List<BluetoothGattService> table;
		byte[] token, image;
		boolean managed, busy; // busy: a read or write awaits its answer
		int next22, next26, newVersion;

		Session(BluetoothGatt gatt, BluetoothGattCallback app, List<BluetoothGattService> table) {
			this.gatt = gatt;
			this.app = app;
			this.table = table;
		}

		private void answer(Runnable r) {
			post(() -> {
				if (!shadowOf(gatt).isClosed()) r.run();
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				token = null;
				managed = false;
			}
			answer(() -> {
				busy = false;
				app.onConnectionStateChange(g, status, state);
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// found in the order of the lock's table, not in the shadow's hash order
			List<BluetoothGattService> found = ReflectionHelpers.getField(shadowOf(g), "services");
			found.sort(Comparator.comparingInt(table::indexOf));
			answer(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] old, int status) {
			if (shadowOf(gatt).isClosed() || busy) return;
			busy = oneRequestAtATime;
			byte[] v = read(this, (int) (ch.getUuid().getMostSignificantBits() >>> 32));
			answer(() -> {
				busy = false;
				if (v != null) ch.setValue(v);
				app.onCharacteristicRead(g, ch, v == null ? new byte[0] : v, v == null ? REFUSED : 0);
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			if (shadowOf(gatt).isClosed() || busy) return;
			busy = oneRequestAtATime;
			int result = write(this, (int) (ch.getUuid().getMostSignificantBits() >>> 32), ch.getValue().clone());
			answer(() -> {
				busy = false;
				app.onCharacteristicWrite(g, ch, result);
			});
		}
	}
}
