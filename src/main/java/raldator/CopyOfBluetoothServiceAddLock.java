/*
 * Scans for Bluetooth LE locks and access-control devices, connects to one whose advertisement
 * reports state 1, reads a chain of GATT characteristics, and broadcasts the collected details. A
 * later start command writes a single byte that registers the lock. onStartCommand chooses the
 * action from the "value" extra: 0 closes, 1 scans and 2 runs AddLock. The scan callback
 * classifies each advertisement and calls Connect. The GATT callback then discovers services,
 * caches characteristics and starts each read from the previous read's callback. Static fields
 * carry the adapter, the GATT handle, the key, battery, type and version between the callbacks,
 * AddLock and sendData. AddLock needs FFF6 to have been cached by discovery, so a value-2 start
 * only has an effect after a value-1 connection has got that far.
 */
package raldator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import bluetoothbroadcast.JudgingBroadcastState;

import java.util.List;
import java.util.UUID;

import until.Delay;
import until.GetDeviceName;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class CopyOfBluetoothServiceAddLock extends Service {
	private int randomKey = 0;
	private List<String> listDeviceName;// 需要连接的设备列表

	private byte[] token;

	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothManager mBluetoothManager;
	/**
	 * Address of the device most recently passed to Connect; sendData broadcasts it as "mac" with
	 * the colons removed.
	 */
	private static String mBluetoothDeviceAddress;
	private static BluetoothDevice remoteDevice ;
	/**
	 * Connect closes any previous handle before replacing this one, and close() disconnects and
	 * closes it.
	 */
	private static BluetoothGatt mBluetoothGatt;
	private Handler mHandler = new Handler();

	// Stops scanning after 115 seconds.
	private int SCAN_PERIOD = 115 * 1000;// 115秒
	private boolean judgeBluetooth;
	private boolean show = true;
	/**
	 * First byte read from FFF1. The value 1 lets the read chain continue and also gates sendData
	 * at its end; any other value sends a failure broadcast and closes.
	 */
	private byte notifyfff1;
	private final static UUID RED_UUID0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID20 = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID10 = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID8 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID9 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID21 = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID22 = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID23 = UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID24 = UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID25 = UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID26 = UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID27 = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID28 = UUID.fromString("0000ff28-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID29 = UUID.fromString("0000ff29-0000-1000-8000-00805f9b34fb");

	private final static UUID RED_UUIDC = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	private final static UUID RED_UUIDversion = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
	/**
	 * Lowercase hex of the FFF2 value; it is broadcast as "key" and saved by AddLock under
	 * LockName.
	 */
	private static String hexString;
	private static String version ;
	private static String deviceID;
	/**
	 * FFF5 value parsed as hexadecimal, e.g. bytes {0x00, 0x5A} give "005a" and then 90.
	 */
	private static int battery;
	private static String Equipmenttype;
	private static String LockName;
	public CopyOfBluetoothServiceAddLock() {
		super();
	}

	Handler mhHandler = new Handler();
	/**
	 * Byte that AddLock writes to FFF6.
	 */
	private final static int DISCOUNT = 3;
	/**
	 * Static and filled only by onServicesDiscovered; AddLock finds the characteristic it writes
	 * through this field.
	 */
	private static BluetoothGattCharacteristic gettcharacteristicsFFF6;
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BluetoothGattCharacteristic gettcharacteristicsFFF1;
	private BluetoothGattCharacteristic gettcharacteristicsFFF2;
	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private BluetoothGattCharacteristic gettcharacteristicsFFF5;
	private BluetoothGattCharacteristic gettcharacteristicsFFFc;
	private BluetoothGattCharacteristic gettcharacteristicsFFF8;
	private BluetoothGattCharacteristic gettcharacteristicsFFFversion;
	/**
	 * The version characteristic and RED_UUIDC are cached only while this is true. Because the
	 * version characteristic is required before FFF1 is read, the read chain also depends on this
	 * flag.
	 */
	protected static boolean STATE = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refreshes the static manager and adapter on every start, before any action, so that
		// scanning and Connect use the current adapter.
		JudgeBluetooth();
		listDeviceName = GetDeviceName.Obtaindata(this);
		// A null intent leaves value at 0, which closes the connection. An intent without the
		// extra gives -1, which matches no branch and does nothing.
		int value = 0;
		if (intent != null) {
			value = intent.getIntExtra("value", -1);
		}
		Log.i("xml", "服务接受到：" + value);
		if (value == 0) {
			close();
		} else if (value == 1) {
			scanLeDevice(true);
		} else if (value == 2) {
			AddLock();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/******************************* 蓝牙4.0连接设备 **************************/
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean JudgeBluetooth() {
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through
		// BluetoothManager.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Returns false with the adapter left as it was when the system service is unavailable.
		if (mBluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		// Turns Bluetooth on directly if it is currently disabled.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		return true;
	}

	/**
	 * Starting a scan also posts a stop after SCAN_PERIOD (115000 ms). Every enable call posts
	 * another stop, and earlier posts are not removed. Passing false stops the scan at once.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.(扫描周期结束后停止扫描)
			mHandler.postDelayed(new Runnable() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				public void run() {
					if (mLeScanCallback == null || mBluetoothAdapter == null) {
						return;
					} else {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			}, SCAN_PERIOD);
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mBluetoothAdapter == null || mLeScanCallback == null) {
				return;
			}
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * JudgmentState returns a "kind,state" string. "Sk,1" connects as a lock and "Slock,1" as an
	 * access-control device; every other kind or state is ignored. Any exception, such as a null
	 * name, a missing comma or a non-numeric state, is caught and logged, so that advertisement is
	 * skipped.
	 */
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi, final byte[] scanRecord) {
			Log.i("xml", "扫描开始");
			try {
				String JudgmentState = JudgingBroadcastState.JudgmentState(Device.getName().toString(),
						scanRecord);
				Log.i("xml", "返回状态" + JudgmentState);
				String[] str1 = JudgmentState.split(",");
				int State = Integer.parseInt(str1[1]);
				if (str1[0].equals("Sk")) {
					if (State == 1) {
						Log.i("xml", "这里开始连接锁.................");
						
						deviceID = Device.getName().toString();
						Connect(Device);
					}
				} else if (str1[0].equals("Slock")) {// 门禁
					if (State == 1) {
						Log.i("xml", "这里开始连接门禁.................");
						deviceID = Device.getName().toString();
						Connect(Device);
					}
				}
			} catch (Exception e) {
				Log.i("xml", "异常");
			}
		}
	};

	
	/**
	 * Records the address and opens a GATT connection with autoConnect false. It then blocks in
	 * Delay.TimeDelay and stores the name as LockName. Scanning stops here unless Build.MODEL
	 * contains the string checked below. While scanning continues, another matching advertisement
	 * can call Connect again, which closes and replaces the current handle.
	 */
	public void Connect(BluetoothDevice Device){
		mBluetoothDeviceAddress = Device.getAddress();
		remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = remoteDevice.connectGatt(this, false, mBluetoothGattCallback);
		Delay.TimeDelay();
		LockName = Device.getName();
		 if (Build.MODEL.contains("HUAWEI")) {//如果是华为手机 就不停止扫描
			Log.i("xml", Device.getName()+"rssi是华为手机");
		} else if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Log.i("xml", Device.getName());
	}
	
	/*********
	 * 添加锁
	 ************/
	public void AddLock() {
		BluetoothGattService GattService = null;
		BluetoothGattCharacteristic GattCharacteristic = null;
		// AddLock expects the FFF6 characteristic to have been cached by service discovery; if
		// not, GattService stays null and there is nothing to write.
		if (gettcharacteristicsFFF6 != null) {
			GattService = gettcharacteristicsFFF6.getService();
		}
		if (GattService == null) {
			return;
		}
		// Looks up RED_UUID6 again through the service of the cached characteristic.
		GattCharacteristic = GattService.getCharacteristic(RED_UUID6);
		// Writes the single byte 3; the write callback then reports the result and closes the
		// connection.
		byte[] data = new byte[] { DISCOUNT };
		Log.i("xml", "ffff6"+ GattCharacteristic.getUuid() + mBluetoothGatt);
		GattCharacteristic.setValue(data);
		mBluetoothGatt.writeCharacteristic(GattCharacteristic);

		// Saves the key under the lock name in the "value" preferences as soon as the write is
		// queued, before its result is known. commit writes synchronously.
		SharedPreferences sharedPreferences = getSharedPreferences("value", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LockName, hexString);
		editor.commit();
		Delay.WriteTimeDelay();
	}

	private byte[] encryptToken;
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		private int count =1;
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Both the status and the new state must match, so a failed connection or a disconnect
			// does nothing here.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothGatt.discoverServices();
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				Log.i("xml", "连接成功");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = gatt.getServices();
				for (android.bluetooth.BluetoothGattService gattService : gattServices) {
					Log.i("xml", "并且调用服务" + gattService.getUuid());
							
					// Each discovered service is checked against both service UUIDs.
					// Characteristics are cached into fields that persist across connections.
					if (RED_UUIDC.equals(gattService.getUuid()) && STATE) {
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							if (RED_UUIDversion.equals(gattCharacteristic.getUuid())) {
								gettcharacteristicsFFFversion = gattCharacteristic;
							}
							if (RED_UUIDC.equals(gattCharacteristic.getUuid())) {
								gettcharacteristicsFFFc = gattCharacteristic;
							}

						}
					}
					
						
					if (RED_UUID0.equals(gattService.getUuid())) {
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
							if (gattCharacteristic.getUuid().equals(RED_UUID6)) {
								gettcharacteristicsFFF6 = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().equals(RED_UUID1)) {
								gettcharacteristicsFFF1 = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().equals(RED_UUID2)) {
								gettcharacteristicsFFF2 = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().equals(RED_UUID5)) {
								gettcharacteristicsFFF5 = gattCharacteristic;
							}
							if (gattCharacteristic.getUuid().equals(RED_UUID8)) {
								gettcharacteristicsFFF8 = gattCharacteristic;
							}
						}
					}

					// This check runs after each service in the loop. Once all five
					// characteristics are cached, every later service in the same loop issues the
					// FFF1 read again. FFF8 and RED_UUIDC are optional.
					if (gettcharacteristicsFFFversion != null && gettcharacteristicsFFF6 != null
							&& gettcharacteristicsFFF1 != null  && gettcharacteristicsFFF5 != null && gettcharacteristicsFFF2 != null) {
						Log.i("xml", "特征值不为空...........");
								mBluetoothGatt.readCharacteristic(gettcharacteristicsFFF1);
					}
				}
			}
		}

		// Each branch starts the next read only from the callback of the previous one: FFF1, FFF2,
		// FFF5, then FFF8 if it is present, then the version characteristic. Between reads,
		// delayed() pauses the callback thread for 25 ms. The status argument is not checked.
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(RED_UUID1)) {
				notifyfff1 = characteristic.getValue()[0];
				Log.i("xml", "获得的设备状态" + notifyfff1);
				if (notifyfff1 == 1) {
					delayed();
					mBluetoothGatt.readCharacteristic(gettcharacteristicsFFF2);
					} else {
					// Failure result: the "notifyfff1" action with code 3, then the connection is
					// closed.
					Intent intent = new Intent();
					intent.setAction("notifyfff1");
					intent.putExtra("notifyfff1", 3);
					sendBroadcast(intent);
					Log.i("xml", "发送广播33");
					close();
				}
			}
			if (characteristic.getUuid().equals(RED_UUID2)) {
				if (characteristic.getValue().length != 0) {
					hexString = bytesToHexString(characteristic.getValue());
					Log.i("xml", "读取的KEY:" + hexString);
					if (hexString != null) {
						delayed();
						mBluetoothGatt.readCharacteristic(gettcharacteristicsFFF5);
					}
				}
			}
			if (characteristic.getUuid().equals(RED_UUID5)) {
				if (characteristic.getValue().length != 0) {
					battery = Integer.parseInt(bytesToHexString(characteristic.getValue()), 16);
					Log.i("xml", "电量：" + battery);
				}
				if (gettcharacteristicsFFF8 != null) {
					delayed();
					mBluetoothGatt.readCharacteristic(gettcharacteristicsFFF8);
				} else {
					// When FFF8 was not found, the type falls back to "0101" and the version is
					// read without the pause.
					Equipmenttype = "0101";
					mBluetoothGatt.readCharacteristic(gettcharacteristicsFFFversion);
				}
			}
			if (characteristic.getUuid().equals(RED_UUID8)) {
				// An empty FFF8 value ends the chain here, so no version read follows and nothing
				// is broadcast.
				if (characteristic.getValue().length != 0) {
					Equipmenttype = bytesToHexString(characteristic.getValue());
					Log.i("xml", "设备类型：" + Equipmenttype);
					delayed();
					mBluetoothGatt.readCharacteristic(gettcharacteristicsFFFversion);
				}
			}
			if (characteristic.getUuid().equals(RED_UUIDversion)) {
				if (characteristic.getValue().length != 0) {
					byte[] byteArray = characteristic.getValue();
					// Little-endian 16-bit value, shifted right by one; first two digits form the version
					int endata2 = ((byteArray[1] << 8) & 0xff00) | (byteArray[0] & 0xff);
					endata2 = endata2 >> 1;
					// Worked example: bytes {0x20, 0x4E} give 0x4E20 = 20000, shifted to 10000, so
					// version is "10". The value needs at least two bytes, and the shifted number
					// needs at least two digits for substring to succeed.
					version = (endata2 + "").substring(0, 2);
					Log.i("xml", "version版本好" + version);
				}
				// sendData runs only when FFF1 reported 1.
				if (notifyfff1 == 1) {
					sendData();
				}
			}
		}

		@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
				Log.i("xml", "写入值回调");
					mhHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CopyOfBluetoothServiceAddLock.this, status == BluetoothGatt.GATT_SUCCESS ? "添加锁成功" : "添加锁失败", Toast.LENGTH_LONG).show();
					}
				});
				close();
			}
	};

	/**
	 * Returns null for null or empty input. Otherwise each byte is masked to 0..255 and padded to
	 * two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		String string = null;
		if (src == null || src.length <= 0) {
			return string;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		Log.i("xml", "转换值：" + stringBuilder.toString());
		string = stringBuilder.toString();
		return string;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the scan and the GATT connection when the service is stopped.
		close();
	}

	/**
	 * Stops the scan and disconnects and closes the handle. The static field keeps its reference
	 * after closing.
	 */
	public void close() {
		if (mBluetoothAdapter != null && mLeScanCallback != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			Log.i("xml", "关闭服务");
		}
	}
	
	/**
	 * The hex conversion here only logs the data because its result is discarded; deviceID is then
	 * set to the last connected lock name.
	 */
	public static void parseData(byte[] data)
    {
        bytesToHexString(data);
        deviceID = LockName;
        Log.i("xml", "deviceID:" + deviceID);
    }
	
	/**
	 * Broadcasts only when a device type was set (from FFF8 or the "0101" fallback). The broadcast
	 * uses code 2 on the "notifyfff1" action. setPackage limits delivery to this app's own
	 * package.
	 */
	public void sendData() {
		Log.i("xml", "设备类型1：" + Equipmenttype);
		if (Equipmenttype != null && !(Equipmenttype.equals(""))) {
			Intent intent = new Intent();
			intent.putExtra("device_id", deviceID);
			intent.putExtra("mac", mBluetoothDeviceAddress.replaceAll(":", ""));
			intent.putExtra("device_battery", battery+"");
			intent.putExtra("device_version", version);
			intent.putExtra("key", hexString);
			intent.putExtra("device_typecode", Equipmenttype);
			intent.setAction("notifyfff1");
			intent.putExtra("notifyfff1", 2);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}
	/**
	 * Blocks the calling thread, here the GATT callback thread, for 25 ms. An interruption is
	 * printed and the method returns early.
	 */
	public void delayed() {
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
