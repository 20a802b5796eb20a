/*
 * Runs a background service that, given a lock's device_id, turns Bluetooth on if needed, scans
 * for a BLE device whose name equals that id, connects to it and reads its temporary passwords.
 * The GATT callbacks drive a small state machine. Each step writes or reads one characteristic and
 * then calls discoverServices again, so onServicesDiscovered re-enters with SwitchNum and
 * setboolean choosing the next step. For device types other than 111 and 101, a token read from
 * FFF4 is first AES-encrypted and written to FFF3 before the password steps. Passwords end up in
 * the TemporaryPassword preferences, and a pwd broadcast is sent once they are stored.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import until.AesEncryption;
import until.Delay;
import until.GetDeviceName;
import until.WaitBluetoothOn;

@SuppressLint("NewApi")
public class TemporaryPasswordService extends Service {
	private boolean SendBroadCastLock=true;
	private String Equipmenttype;
	private String mBluetoothDeviceAddress;
	/**
	 * Step of the password flow: 0 writes FF25, 1 reads the count from FF27, and 2 reads one
	 * password from FF26. It is reset to 0 by each start command with value 0.
	 */
	private int SwitchNum;
	/**
	 * Hex strings of the passwords read so far; count is compared with its size to decide when
	 * reading is done.
	 */
	private List<String> list;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private String LockName;

	private static final int DISCOUNT = 3;
	private int mConnectionState = STATE_DISCONNECTED;
	private int randomKey = 0;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private Handler mHandler = new Handler();
	private int SCAN_PERIOD = 1 * 60 * 1000; // 一分钟
    private byte[] encryptToken;
    //常用UUID;
	private static final UUID RED_UUID0 = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	/**
	 * FF20 is the service used for passwords; of its characteristics only FF25, FF26 and FF27 are
	 * touched, and of the FFF0 service only FFF3 and FFF4.
	 */
	private static final UUID RED_UUID20 = UUID
			.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID10 = UUID
			.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	// Characteristic
	private static final UUID RED_UUID1 = UUID
			.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID2 = UUID
			.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID3 = UUID
			.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID4 = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID5 = UUID
			.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID6 = UUID
			.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID8 = UUID
			.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID9 = UUID
			.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
	// 门锁密码的服务和特征
	private static final UUID RED_UUID21 = UUID
			.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID22 = UUID
			.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID23 = UUID
			.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID24 = UUID
			.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID25 = UUID
			.fromString("0000ff25-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID26 = UUID
			.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID27 = UUID
			.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID28 = UUID
			.fromString("0000ff28-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID29 = UUID
			.fromString("0000ff29-0000-1000-8000-00805f9b34fb");
	private int notifyfff1 = 0;
	private BluetoothDevice remoteDevice;
	private byte[] password;
    private int pwdnum=-1;
    /**
     * Number of passwords the lock reports, taken from the first byte of FF27 as a signed byte.
     */
    private int count=0;
	
	private BluetoothGattServer gattService;
	private BluetoothManager mBluetoothManager;
	private boolean judgeBluetooth;

	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private BluetoothGattCharacteristic gettcharacteristicsFF23;
	private BluetoothGattCharacteristic gettcharacteristicsFF25;
	private BluetoothGattCharacteristic gettcharacteristicsFF21;
	private String device_id;
    private String hexString;
	/**
	 * Raw FFF4 value, encrypted in SetUpWrite before being written to FFF3.
	 */
	private byte[] token;
	Handler mhHandler = new Handler();
	/**
	 * A scanned device is connected only if its name is in this list.
	 */
	private List<String> listDeviceName;
	int delete = -1;
	private Map<String, Integer> map0;
	
	/**
	 * True while the token step is still pending; false selects the FF20 password branch.
	 * onServicesDiscovered clears it for device types 111 and 101, and onCharacteristicRead clears
	 * it after the token read.
	 */
	private boolean setboolean=true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refreshed on every start command, so the name filter in onLeScan uses the data loaded at
		// that moment.
		listDeviceName = GetDeviceName.Obtaindata(TemporaryPasswordService.this);
		int value = 0;
		try {
			device_id = intent.getStringExtra("device_id");
			Equipmenttype = intent.getStringExtra("Equipmenttype");
			value = intent.getIntExtra("value", 0);// 0开启，1创建
			Log.i("xml", "服务开始"+device_id+"::"+value);
			// The scan starts only for value 0 with a device_id, each time from the first step.
			// Any exception from the intent, including a null intent, is swallowed.
			if (value == 0) {
				if (device_id != null) {
					Log.i("xml", "JubeBluetooth");
					SwitchNum = 0;
					setboolean = true;
					JudgeBluetooth();
					scanLeDevice(true);
				}
			}
		} catch (Exception e) {
		}

		if (value == 1) {//1创建密码
			String name = intent.getStringExtra("name");
			String pass = intent.getStringExtra("pwd");
		}
		return super.onStartCommand(intent, flags, startId);

	}
	// 判断手机的蓝牙是否支持
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint("NewApi")
	private boolean JudgeBluetooth() {
		// A new list here discards passwords from a previous run before a new read sequence
		// starts.
		list = new ArrayList<String>();
		// 判断该平台是否支持BLE蓝牙
		boolean result = true;
		mBluetoothManager = (BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			result = false;
		} else {
			// 判断设备蓝牙蓝牙适配器
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				result = false;
			} else {
				// 判断蓝牙开启
				boolean isEnable = mBluetoothAdapter.isEnabled();
				if (!isEnable) {
					// 蓝牙未开启
					result = true;
					// result stays true here, so a disabled adapter still counts as supported.
					mBluetoothAdapter.enable();
				}
			}
		}
		return result;
	}
	
	// 扫描蓝牙
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// enable() 是异步的：蓝牙还没打开时，等它打开后再扫描
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				mWaitBluetoothOn.start();
				return;
			}
			// The stop is posted before the scan starts, so every started scan ends after
			// SCAN_PERIOD even if no lock is found; a match normally stops it sooner.
			mHandler.postDelayed(new Runnable() {
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				public void run() {
					if (mBluetoothAdapter != null && mLeScanCallback != null) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			}, SCAN_PERIOD);
			if (mBluetoothAdapter != null && mLeScanCallback != null)
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			if (mBluetoothAdapter != null && mLeScanCallback != null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Held as a field so that onDestroy can stop the same instance.
	 */
	private final WaitBluetoothOn mWaitBluetoothOn = new WaitBluetoothOn(this, new Runnable() { // 蓝牙打开后开始扫描
		public void run() {
			scanLeDevice(true);
		}
	});

	// 扫描锁
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi,
				byte[] scanRecord) {
			String stname = null;
			try {
				// getName() can return null for unnamed devices; the exception is caught and
				// stname stays null, so the match below fails.
				stname = Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml", "异常");
			}

			if (device_id == null) {
				// Posted through mhHandler, which was created with the service, so the toast is
				// shown on that handler's thread rather than in the scan callback.
				mhHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TemporaryPasswordService.this, "获得设备ID失败请重新点击",
								Toast.LENGTH_LONG).show();
					}
				});
			}
			if (device_id != null) {
				// A match needs the name to equal device_id exactly and the RSSI to be above -90
				// dBm; for example, -85 passes and -95 is ignored.
				if ((stname != null) && stname.equals(device_id)
						&& (rssi > -90)) {
					if (listDeviceName.contains(stname)) {
						mBluetoothDeviceAddress = Device.getAddress();
						remoteDevice = mBluetoothAdapter
								.getRemoteDevice(mBluetoothDeviceAddress);
						// 建立Gatt服务，先释放上一个连接
						close();
						mBluetoothGatt = remoteDevice.connectGatt(
								TemporaryPasswordService.this, false,
								mBluetoothGattCallback);
						Delay.TimeDelay();
						LockName=Device.getName();
						// On HUAWEI models the scan keeps running here and is stopped only when
						// onConnectionStateChange reports a connection; on other models it stops
						// right after connectGatt.
						if (Build.MODEL.contains("HUAWEI")) {
							Log.i("xml", Device.getName() + "rssi是华为手机");
						} else {
							if (mBluetoothAdapter != null
									&& mLeScanCallback != null) {
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						}
						Log.i("xml", Device.getName() + "rssi" + rssi
								+ Build.MODEL);
					}
				}
			}
		}
	};

	// 实例化GATT连接和通讯回调
	// 连接蓝牙
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Any other status or state, including a disconnect, is not handled here.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// Discovery starts the state machine; each later step reruns it to re-enter
				// onServicesDiscovered.
				mBluetoothGatt.discoverServices();
				Log.i("xml", "连接成功，并停止扫描，并且调用服务");
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService GattService : services) {
					Log.i("xml", "设备类型："+Equipmenttype);
					// Equipmenttype comes from the intent and must be non-null here. For 111 and
					// 101 the token step is skipped and the FF20 password flow runs in this same
					// loop.
					if(Equipmenttype.equals("111")||Equipmenttype.equals("101")){
						setboolean=false;//是的话走临时密码的流程
					}else{//不是的话走其他流程
						// For other types the first pass only stores FFF3 and reads the FFF4
						// token; the write to FFF3 happens later in SetUpWrite.
						if (RED_UUID0.equals(GattService.getUuid())&&setboolean) {
							gettcharacteristicsFFF3 = GattService
									.getCharacteristic(RED_UUID3);
							BluetoothGattCharacteristic ff4 = GattService
									.getCharacteristic(RED_UUID4);
							mBluetoothGatt.readCharacteristic(ff4);
						}
					}
					// Reached once setboolean is false: at once for types 111 and 101, otherwise
					// on the discovery that SetUpWrite triggers after the token write.
					if (RED_UUID20.equals(GattService.getUuid())
							&& !setboolean) {
						Log.i("xml", "特征uuid"+setboolean);
						//临时密码流程
						List<BluetoothGattCharacteristic> characteristics = GattService.getCharacteristics();
						for (BluetoothGattCharacteristic GattCharacteristic : characteristics) {
							switch (SwitchNum) {
							case 0:// 写入生成密码
								if (GattCharacteristic.getUuid().equals(
										RED_UUID25)) {
									gettcharacteristicsFF25 = GattCharacteristic;
									SwitchNum = 1;
									// SwitchNum is already 1, so an FF27 that follows FF25 in this
									// same loop is read in this pass as well.
									WritePwd();
								}
								break;
							case 1://第一次读取密码个数
								if (GattCharacteristic.getUuid().equals(RED_UUID27)) {
									mBluetoothGatt.readCharacteristic(GattCharacteristic);
								}
								break;
							case 2://第二次读取密码
								if (GattCharacteristic.getUuid().equals(RED_UUID26)) {
									mBluetoothGatt.readCharacteristic(GattCharacteristic);
								}
								break;
							}
						}// 判断通道
					}// 判断服务
				}// 循环服务
			}
		}// 找到主要服务

		// 读取特征值
		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// setboolean keeps a later FFF4 read from being taken as a new token. Clearing it
			// before SetUpWrite lets the following discovery take the FF20 branch.
			if (characteristic.getUuid().equals(RED_UUID4)&& setboolean) {
				token = characteristic.getValue();
				setboolean=false;
				if (token != null) {
					SetUpWrite();
				}
			}
			
			switch (SwitchNum) {
			case 1://读取密码个数
				if (characteristic.getUuid().equals(RED_UUID27)) {
					password = characteristic.getValue();
					if (password != null && password.length > 0) {
						// Signed byte: a first byte of 3 gives count 3, while 0x80 would give
						// -128.
						count=password[0];
						SwitchNum = 2;
						// Moving to step 2 and rediscovering makes onServicesDiscovered issue the
						// first FF26 read.
						mBluetoothGatt.discoverServices();
					}
				}
				break;
				
			case 2:// 读取密码
				Log.i("xml", "读取密码");
				if (characteristic.getUuid().equals(RED_UUID26)) {
					password = characteristic.getValue();
					
					if (password != null && password.length > 0) {
					 StringBuilder stringBuilder = new StringBuilder(password.length);
					 // %01X on a Byte prints it unsigned in hex without padding, so {0x01, 0x2A}
					 // becomes "12A".
					 for (byte byteChar : password)
					 stringBuilder.append(String.format("%01X", byteChar));
					 String mAsciiValue =stringBuilder.toString();
					 list.add(mAsciiValue);
					 Log.i("xml", "密码是：");
					// Finishes only when exactly count passwords are collected; each shortfall
					// triggers another discovery and FF26 read. A count of zero or below never
					// matches, so reading repeats.
					if(count==list.size()){
						SharedPreferences mSharedPreferences=getSharedPreferences("TemporaryPassword", Context.MODE_PRIVATE);
						SharedPreferences.Editor Editor=mSharedPreferences.edit();
						
						// clear() empties the whole TemporaryPassword file, so only this device's
						// entries remain afterwards.
						Editor.clear();
						Editor.commit();
						
						// device_id holds the count and device_id followed by the index holds each
						// password; for example, id L1 with count 2 gives L1=2, L10 and L11.
						Editor.putInt(device_id, count);
						Editor.commit();//已经存储过个数
						for(int i=0;i<count;i++){
							Editor.putString(device_id+i, list.get(i));
							Editor.commit();
						}
						Intent intent=new Intent();
						// The broadcast carries no extras; the passwords exist only in the
						// preferences just written.
						intent.setAction("pwd");
						sendBroadcast(intent);
					}//(如果个数等于临时密码的个数))
					else{//继续读取
						SwitchNum = 2;
						mBluetoothGatt.discoverServices();
					}
				  }//不为空
			}//特征UUID
				break;// 读取密码
			}// 枚举
		}// read data from the Bluetooth device.

	};// 连接蓝牙

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void SetUpWrite() {
		// The AES key is looked up in the value preferences under the lock name saved in onLeScan,
		// so LockName must be set before this runs.
		SharedPreferences mSharedPreferences=getSharedPreferences("value", Context.MODE_PRIVATE);
		String key=mSharedPreferences.getString(LockName, "");
		Log.i("xml", "token"+token);
        byte[] encryptToken = AesEncryption.encrypt(token, key);
        Log.i("xml", "encryptToken："+encryptToken);
		// The frame is 0x02 followed by up to 16 encrypted bytes. A shorter or null result leaves
		// the remaining bytes zero, and longer output is cut at 16.
		byte[] data0 = new byte[17];
		data0[0] = 0x02;
		int tokenLength = encryptToken == null ? 0 : Math.min(encryptToken.length, data0.length - 1);
		for (int i = 0; i < tokenLength; i++) {
			data0[i + 1] = encryptToken[i];
		}
		Log.i("xml", "data0："+data0);
		// gettcharacteristicsFFF3 was stored during the FFF0 discovery that led to the FFF4 read.
		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		Log.i("xml", "进入设置状态");
		Delay.WriteTimeDelay();
		// This discovery now sees setboolean false and enters the FF20 flow at step 0.
		mBluetoothGatt.discoverServices();
	}
	
	// 往设备写入数据（生产密码）
	public void WritePwd() {
		// The characteristic is fetched again from its service by UUID, and an empty value is
		// written to it.
		BluetoothGattService service = gettcharacteristicsFF25.getService();
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(RED_UUID25);
		byte[] by = new byte [0];
		characteristic.setValue(by);
		mBluetoothGatt.writeCharacteristic(characteristic);
		Log.i("xml", "这是写入值生成密码");
		try {
			// The sleep blocks the GATT callback thread between the empty write and the discovery
			// for step 1. If it is interrupted, no discovery is requested and the flow stops
			// there.
			Thread.sleep(500);
			SwitchNum = 1;
			mBluetoothGatt.discoverServices();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void close() {

		// Setting the field to null makes repeated calls from onLeScan and onDestroy do nothing
		// after the first.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
		mWaitBluetoothOn.stop();
		Log.i("xml", "服务已关闭");
	}
}
