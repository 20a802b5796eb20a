/*
 * Unlocks or locks one BLE lock on demand: the start intent names the device and a command, and
 * the service scans for that device, connects and runs discovery on it. onServicesDiscovered
 * stores the fff3 characteristic and reads fff4, and the read value becomes the token that
 * WriteLock encrypts with the key saved for this lock name. WriteLock writes the command byte plus
 * the encrypted token to fff3, then broadcasts and closes the connection. The callbacks pass state
 * through the fields mBluetoothGatt, LockName, token, gettcharacteristicsFFF3 and lockvalue, so
 * each step depends on the one before it having set them.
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
import android.bluetooth.BluetoothGattServer;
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

import java.util.List;
import java.util.Map;
import java.util.UUID;

import until.AesEncryption;
import until.Delay;
import until.GetDeviceName;

@SuppressLint("NewApi")
public class LongOpenNormallyClosedService extends Service{
	private String LockName;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice remoteDevice;
	private String mBluetoothDeviceAddress;
	private boolean judgeBluetooth;
	private boolean SendBroadCastLock=true;
	private Map<String, Integer> map0;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private int mConnectionState = STATE_DISCONNECTED;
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

	/**
	 * Only FFF3 is assigned, in onServicesDiscovered; WriteLock writes to it.
	 */
	private BluetoothGattCharacteristic gettcharacteristicsFFF2,gettcharacteristicsFFF3,
			gettcharacteristicsFFF6;


	/**
	 * token holds the raw value read from fff4 and is set on every fff4 read, successful or not.
	 */
	private byte[] token,encryptToken;
	private String hexString;
	private final static UUID RED_UUID21 = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID22 = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID23 = UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID24 = UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID25 = UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID26 = UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID27 = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID28 = UUID.fromString("0000ff28-0000-1000-8000-00805f9b34fb");
	private final static UUID RED_UUID29 = UUID.fromString("0000ff29-0000-1000-8000-00805f9b34fb");
	private int randomKey=0;
	Handler mHandler = new Handler();
	/**
	 * Scan timeout in milliseconds: 1000*60 = 60000, so one minute.
	 */
	int SCAN_PERIOD = 1000*60;
	private BluetoothGattServer gattService;
	/**
	 * lockvalue -1 means no command; 0 and 1 choose the command byte in WriteLock.
	 */
	private int notifyfff1=0,lockvalue=-1;
	private BluetoothManager mBluetoothManager;
	/**
	 * Names this app knows; a scanned device must be in this list and must also equal device_id.
	 */
	private List<String> listDeviceName;
	Handler mhHandler = new Handler();
	private static final int DISCOUNT=3;
	String device_id;
	/**
	 * Every start request re-enables Bluetooth if needed, reloads the known names and starts a new
	 * scan, so repeated starts queue more timeout stops.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		JudgeBluetooth();
		listDeviceName = GetDeviceName.Obtaindata(this);
		scanLeDevice(true);
		// The scan is already running when lockvalue and device_id are set. Results that arrive
		// first compare against a null device_id, so equalsIgnoreCase rejects them. A sticky
		// restart brings a null intent, which leaves both unset.
		if (intent != null) {
			lockvalue = intent.getIntExtra("v", -1);
			device_id = intent.getStringExtra("device_id");
		}
		Log.i("xml", "JubeBluetooth::" + lockvalue+"::device_id"+device_id);
		return super.onStartCommand(intent, flags, startId);
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean JudgeBluetooth() {
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			return true;
		}
		return true;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Queues the stop before starting the scan, so the scan ends after SCAN_PERIOD even
			// when no device matches.
			mHandler.postDelayed(new Runnable() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public void run() {
					if (mLeScanCallback != null
							) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			}, SCAN_PERIOD);
			if (mBluetoothAdapter != null
					&& mLeScanCallback != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mBluetoothAdapter != null
					&& mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}
	//搜索到的设备对象
	@SuppressLint("NewApi")
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi, byte[] scanRecord) {
			String stname = null;
			try {
				// A device with no name makes getName() return null, and toString() then throws;
				// the catch leaves stname null and the device is skipped.
				stname = Device.getName().toString();
			}catch (Exception e){
				Log.i("xml", "异常");
			}
			// Names of six characters or fewer are ignored; for example "ABCDEF" fails and
			// "ABCDEFG" goes on to the match.
			if(stname!=null&&stname.length()>6){
				if(stname.equalsIgnoreCase(device_id)) {
					// Needs a signal stronger than -90 dBm: -85 passes, -92 is rejected.
					if (rssi > -90 && listDeviceName.contains(stname)) {
						mBluetoothDeviceAddress = Device.getAddress();
						remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
						// Closing the earlier connection first keeps at most one GATT client open,
						// since repeated advertisements reach this point again.
						if (mBluetoothGatt != null) {
							mBluetoothGatt.close();
						}
						// autoConnect false asks for a direct connection; the results arrive in
						// mBluetoothGattCallback.
						mBluetoothGatt = remoteDevice.connectGatt(LongOpenNormallyClosedService.this, false, mBluetoothGattCallback);
						Delay.TimeDelay();
						// LockName is the key under which WriteLock looks up the stored encryption
						// key.
						LockName = Device.getName();
						// On models whose name contains this string the scan keeps running here
						// and is stopped later, once the connection succeeds.
						if (Build.MODEL.contains("HUAWEI")) {
							Log.i("xml", Device.getName()+"rssi" +"是华为手机");
						} else {
							if (mBluetoothAdapter != null
									&& mLeScanCallback != null) {
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						}
						Log.i("xml", Device.getName() + "rssi" + rssi);
					}
				}
			}
		}
	};

	// 各种事件的回调方法
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		/*连接状态改变回调*/
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A successful connect starts discovery; a disconnect or failed connect closes the
			// connection and stops the scan.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mBluetoothGatt.discoverServices();
				Log.i("xml", "连接成功，并停止扫描，并且调用服务");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				close();
			}
		}
		@Override
		//发现新服务回调
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService GattService : services) {
					if (RED_UUID0.equals(GattService.getUuid())) {
						List<BluetoothGattCharacteristic> characteristics = GattService.getCharacteristics();
						for (BluetoothGattCharacteristic GattCharacteristic : characteristics) {
							if (GattCharacteristic.getUuid().equals(RED_UUID4)) {
								// The read is asynchronous; its value comes back in
								// onCharacteristicRead, which then calls WriteLock.
								mBluetoothGatt.readCharacteristic(GattCharacteristic);
							}
							if(GattCharacteristic.getUuid().equals(RED_UUID3)){
								gettcharacteristicsFFF3 = GattCharacteristic;
							}
						}
					}
				}
			}
		}
		//当向Characteristic读数据时的回调
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(RED_UUID4)) {
				token = characteristic.getValue();
				// A failed read brings no token, so nothing is written. -1 means no command was
				// passed in the start intent, so nothing is written either.
				if(lockvalue!=-1 && status==BluetoothGatt.GATT_SUCCESS){
					WriteLock();
				}
			}
		}

	};

	/**
	 * Needs token, LockName, gettcharacteristicsFFF3 and mBluetoothGatt set by the steps before
	 * it.
	 */
	public void WriteLock() {
		SharedPreferences sharedPreferences = getSharedPreferences("value",MODE_PRIVATE);
		// A missing entry yields the default "", which the next check treats as no key and writes
		// nothing.
		String key = sharedPreferences.getString(LockName, "");
		Log.i("xml","key"+key.length());
		if(key.length()==0){
			SendBroadCastLock=false;
			return;
		}
		byte[] encryptToken = AesEncryption.encrypt(token, key);
		// first byte is the command, followed by the encrypted token
		byte[] data0 = new byte[17];
		// 0 sends 0x03 and 1 sends 0x04; any other value leaves byte 0 as zero.
		if(lockvalue==0){
			data0[0] =  (byte) 0x03;
		}else if(lockvalue==1){
			data0[0] =  (byte) 0x04;
		}
		// Copies the cipher text from index 1 on; a 16-byte result fills the 17-byte array
		// exactly.
		for (int i = 0; i < encryptToken.length; i++) {
			data0[i + 1] = encryptToken[i];
		}
		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		// writeCharacteristic only queues the write, and close() runs right after these pauses.
		Delay.WriteTimeDelay();
		try{
			Thread.sleep(200);
		}catch (InterruptedException e){
			e.printStackTrace();
		}

		// The broadcast goes out after the write is queued, not after the lock confirms it.
		SendBroadCast();
		SendBroadCastLock=false;
		close();
	}
	/**
	 * Receivers match on the action string alone; the intent has no extras, so it cannot say which
	 * lock was written or what the result was.
	 */
	public void SendBroadCast(){
		Intent intent = new Intent();
		intent.setAction("LongOpenNormallyClosedService");
		sendBroadcast(intent);
	}
	/**
	 * The service can only be started, never bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("xml", "服务关闭");
			close();
	}
	/**
	 * Stops the scan only when a connection exists; with mBluetoothGatt null it does nothing.
	 * Setting the field to null lets repeated calls from the disconnect callback, WriteLock and
	 * onDestroy run safely.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			if (mBluetoothAdapter != null
					&& mLeScanCallback != null
					) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
}
