/*
 * Runs a started service that scans for Bluetooth LE devices whose names are in a stored list,
 * connects to the first match, reads a token from one characteristic and, if the lock's stored
 * validity window covers the current time, writes that token encrypted with the lock's stored
 * secret to another characteristic. Control passes from onStart through JudgeBluetooth and the scan
 * callback into a chain of GATT callbacks, each started by the previous one completing. Fields
 * such as LockName, token and mBluetoothGatt carry state between those callbacks. Outcomes go out
 * as broadcasts with action OpenLock, and a start intent carrying the close extra ends the attempt
 * instead.
 */
package raldator;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import until.AesEncryption;
import until.Delay;
import until.GetDeviceName;
import until.SlewTime;

@SuppressLint("NewApi") public class ServiceOpen extends Service {
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	private BluetoothDevice remoteDevice;
	private BluetoothManager mBluetoothManager;
	/**
	 * Gate that lets only one scan result start a connection; cleared on the first match and set
	 * again on disconnect or failed service discovery.
	 */
	private boolean slockboolean = true;
	/**
	 * Stays 1 after a close request has broadcast once, so repeated close intents send nothing
	 * until a new scan resets it to 0.
	 */
	private int lockcount = 0;
	private boolean unlockingposition = true;

	private static final UUID RED_UUID0 = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID3 = UUID
			.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID4 = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

	/**
	 * Loaded once in onCreate; a scanned device is considered only if its advertised name is
	 * contained here.
	 */
	private List<String> listDeviceName;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so the service is driven only by start intents.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		listDeviceName = GetDeviceName.Obtaindata(this);

	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart after the process was killed brings no intent and so no request.
		if (intent == null) {
			return;
		}
		String close = intent.getStringExtra("close");

		if (close != null && close.equals("close")) {

			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// LockName still null means no listed device was seen, so broadcast 8 is sent;
				// otherwise broadcast 3 reports failure and the connection is dropped.
				if (LockName == null && lockcount == 0) {

					SendBroadCast(8);

					lockcount = 1;// 防止多次发送广播

				} else if (lockcount == 0) {

					SendBroadCast(3);

					lockcount = 1;// 防止多次发送广播

					close();// 关掉连接

				}
				Log.i("xml", "停止扫描");
			}

		} else {
			// A normal start resets the per-attempt state so a matching device can be connected
			// again.
			lockcount = 0;
			Log.i("xml", "开始扫描");

			LockName = null;
			slockboolean = true;
			unlockingposition = true;
			JudgeBluetooth();
		}
	}
	// 扫描设备
	@SuppressLint("UseValueOf")
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		@SuppressLint("UseSparseArrays")
		public void onLeScan(final BluetoothDevice Device, int rssi,
				byte[] scanRecord) {
			String stname = null;
			try {
				// A device with no name lands in the catch, leaves stname null and is skipped.
				stname = Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml", "异常设备" + Device);
			}
			if (stname != null && listDeviceName.contains(stname)) {
				Log.i("xml", Device.getName() + "rssi" + rssi);

				// The flag is cleared here on the scan callback before the thread starts, so later
				// results for any listed device are ignored while this connection is attempted.
				if (slockboolean) {
					slockboolean = false;
					// 得到锁的名字//MAC地址
					new Thread() {
						@Override
						public void run() {
							LockName = Device.getName();
							mBluetoothDeviceAddress = Device.getAddress();
							remoteDevice = mBluetoothAdapter
									.getRemoteDevice(mBluetoothDeviceAddress);
							Log.i("xml", "扫描到的设备：" + Device);
							// The connection result arrives in mBluetoothGattCallback, which
							// continues the sequence.
							mBluetoothGatt = remoteDevice.connectGatt(
									ServiceOpen.this, false,
									mBluetoothGattCallback);
						}
					}.start();
				}
			}
		}
	};
	// 用来作为连接设备的回调函数
	BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		// 连接状态发生变化时调用其回调函数
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A non-success status is ignored entirely, leaving slockboolean false.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.i("xml", "onConnectionStateChange1" + gatt);
					// 连接成功
					// 寻找服务
					if (gatt.discoverServices()) {
						Log.i("xml", "服务开始");
					} else {
						slockboolean = true;
						Log.i("xml", "服务没有开始");
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					slockboolean = true;
					Log.i("xml", "onConnectionStateChange2" + gatt);

					break;
				default:
					break;
				}
			}
		}

		@Override
		// 写入成功会调用其回调函数
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// A completed write ends the attempt: the connection is closed, Delay.WriteTimeDelay
			// runs, then broadcast 2 reports success, or 3 when the lock refused the write.
			close();
			unlockingposition = false;
			Delay.WriteTimeDelay();
			SendBroadCast(status == BluetoothGatt.GATT_SUCCESS ? 2 : 3);// 开锁成功或失败
			Log.i("xml", "onCharacteristicWrite写入成功：：：：：：：：：：："+characteristic.getValue());
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Log.i("xml", "onServicesDiscovered寻找到服务:" + gatt);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Successful discovery leads only to reading characteristic4; its result drives
				// onCharacteristicRead.
				BluetoothGattService service = gatt.getService(RED_UUID0);
				characteristic3 = service.getCharacteristic(RED_UUID3);
				characteristic4 = service.getCharacteristic(RED_UUID4);
				Log.i("xml", "service寻找到服务characteristic3:" + characteristic3);
				mBluetoothGatt.readCharacteristic(characteristic4);// 读取特征
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			Log.i("xml", "onCharacteristicChangedgatt" + gatt);
		}

		@Override
		// 读成功会调用其回调函数
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only the characteristic4 read is acted on; its value becomes the token that OpenLock
			// encrypts.
			if (characteristic.getUuid().equals(RED_UUID4)) {
				token = characteristic.getValue();
				Log.i("xml", "得到值1:" + token);

				// Outside the validity window, broadcast 4 (OpenLock extra 5 with the stored end
				// time) is sent and the connection closed.
				if (JudgmentTime(ServiceOpen.this, LockName)) {
					OpenLock();
				} else {
					SendBroadCast(4);
					close();
				}
			}
		};

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Log.i("xml", "onReadRemoteRssi" + gatt);
		};
	};

	private boolean JudgeBluetooth() {
		boolean boolen = true;

		mBluetoothManager = (BluetoothManager) getSystemService(ServiceOpen.this.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			boolen = false;
		} else {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				boolen = false;
			} else if (!mBluetoothAdapter.isEnabled()) {

				// SendBroadCast(9) also calls startLeScan before enable() is requested on the
				// adapter.
				SendBroadCast(9);
				mBluetoothAdapter.enable();
			} else {
				Log.i("xml", "mBluetoothManager:" + mBluetoothManager
						+ ":mBluetoothAdapter:" + mBluetoothAdapter);
				scanLeDevice(true);
			}
		}
		return boolen;

	}

	// 开启或停止扫描设备
	private void scanLeDevice(boolean enable) {
		if (enable) {
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				Log.i("xml", "开启扫描........");
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	private byte[] token;
	private byte[] encryptToken;
	private String LockName;
	BluetoothGattCharacteristic characteristic3, characteristic4;

	public void OpenLock() {
		SharedPreferences sp = getSharedPreferences("value",
				Context.MODE_PRIVATE);
		// The secret is stored per lock name in the value preferences; a missing one yields an
		// empty string and a failure broadcast. close() goes first: broadcast 3 clears the adapter
		// it needs to stop the scan.
		String secret = sp.getString(LockName, "");
		if (secret.length() == 0) {
			close();
			SendBroadCast(3);// 开锁失败
			unlockingposition = false;
			return;
		}

		Log.i("xml", "开锁token" + token);
		if (token != null) {
			encryptToken = AesEncryption.encrypt(token, secret);
			// The written frame is the flag byte 0x01 followed by the ciphertext, so a 16-byte
			// ciphertext fills indices 1 to 16.
			byte flag = 0x01;
			byte[] byt = new byte[17];
			byt[0] = flag;
			for (int i = 0; i < encryptToken.length; i++) {
				byt[i + 1] = encryptToken[i];
			}
			characteristic3.setValue(byt);
			mBluetoothGatt.writeCharacteristic(characteristic3);// 开锁
			Log.i("xml", "开锁xie");
		} else {
			Log.i("xml", "token为空开锁失败");
			close();
			SendBroadCast(3);// 开锁失败
			unlockingposition = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBluetoothAdapter != null && mLeScanCallback != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Log.i("xml", "服务关闭");
		// The cache refresh runs before close() because it needs the still-open mBluetoothGatt.
		refreshDeviceCache();
		close();
	}

	/**
	 * Stops scanning when the adapter reference is set, then disconnects and closes any GATT
	 * connection.
	 */
	public void close() {
		if (mBluetoothAdapter != null && mLeScanCallback != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		if (mBluetoothGatt != null) {
			// 主动disconnect
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}

	}

	/**
	 * Maps typecode to the OpenLock extra: 1, 2, 3, 7, 8 and 9 pass through, 4 sends 5 with the
	 * end time, 5 sends 6, and any other code broadcasts the bare action. Codes 2 and 3 also clear
	 * the adapter references through empty().
	 */
	public void SendBroadCast(int typecode) {
		Intent mIntent = new Intent();
		mIntent.setAction("OpenLock");
		switch (typecode) {
		case 1:
			mIntent.putExtra("OpenLock", 1);
			break;

		case 2:
			mIntent.putExtra("device_id", LockName);
			mIntent.putExtra("OpenLock", 2);
			empty();
			break;
		case 3:
			mIntent.putExtra("device_id", LockName);
			mIntent.putExtra("OpenLock", 3);
			empty();
			break;
		case 4:
			mIntent.putExtra("device_id", LockName);
			mIntent.putExtra("time", endtime);
			mIntent.putExtra("OpenLock", 5);

			break;
		case 5:
			mIntent.putExtra("device_id", LockName);
			mIntent.putExtra("OpenLock", 6);

			break;

		case 7:

			mIntent.putExtra("OpenLock", 7);

			break;

		case 8:
			mIntent.putExtra("OpenLock", 8);

			break;
		case 9:
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
			mIntent.putExtra("OpenLock", 9);
			break;

		default:
			break;
		}
		sendBroadcast(mIntent);
	}

	String endtime;

	/**
	 * Reads the time preference for the lock as end and start fields separated by a comma and
	 * reports whether the current time lies between them.
	 */
	public boolean JudgmentTime(Context mContext, String LockName) {
		SharedPreferences timp = mContext.getSharedPreferences("time",
				Context.MODE_PRIVATE);
		String data = timp.getString(LockName, "0");
		long endTime;
		long startTime;
		if (data != null) {
			String[] tene = data.split(",");
			// endtime is set before the length check, so broadcast 4 carries the first field even
			// when no start was stored; the default "0" splits to one field, giving endtime "0"
			// and false.
			endtime = tene[0];
			// 没有保存起始时间时视为不在有效期内
			if (tene.length < 2) {
				return false;
			}
			String mendtime = tene[0];
			String stare = tene[1];

			startTime = SlewTime.GetSlewTime(stare);
			endTime = SlewTime.GetSlewTime(mendtime);
			long mtime = SlewTime.GetCurrentTime();

			// Both ends are inclusive: with start 100, end 200 and current time 200 the lock is
			// still valid.
			if (startTime <= mtime && mtime <= endTime) {
				return true;
			} else {
				return false;
			}

		}
		return false;
	}

	/**
	 * Invokes BluetoothGatt's refresh method by reflection and returns its result; with no
	 * connection or on any exception it returns false.
	 */
	public boolean refreshDeviceCache() {
		try {
			if (mBluetoothGatt != null) {
				Method refreshMethod = mBluetoothGatt.getClass().getMethod(
						"refresh", new Class[0]);
				if (refreshMethod != null) {
					boolean refreshed = ((Boolean) refreshMethod.invoke(
							mBluetoothGatt, new Object[0])).booleanValue();
					Log.i("xml", "清理缓存成功！！！！");
					return refreshed;
				}
			}
		} catch (Exception e) {
			Log.i("xml", "An exception occured while refreshing device");
		}
		return false;
	}
	/**
	 * After this, the adapter null checks in close, onStart and scanLeDevice skip their scan calls
	 * until JudgeBluetooth fetches the adapter again.
	 */
	public void empty() {
		mBluetoothManager = null;
		mBluetoothAdapter = null;
	}

}
