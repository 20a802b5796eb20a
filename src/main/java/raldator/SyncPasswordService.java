/*
 * Scans for a Bluetooth LE lock whose advertised name equals the device_id passed in the start
 * intent, then connects over GATT and downloads its stored passwords into SharedPreferences. The
 * scan callback filters devices and opens the connection. The GATT callback chains asynchronous
 * steps through two shared flags: setboolean chooses whether the fff0 token handshake runs first
 * (skipped for equipment types "111" and "101"), and SwitchNum moves the ff20 reads from the count
 * characteristic to the password characteristic. Each step ends by calling discoverServices again,
 * which re-enters onServicesDiscovered with the updated flags. When every password has arrived, a
 * "pwd" broadcast is sent.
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
public class SyncPasswordService extends Service {
	// 生成密码List
	private List<String> list;
	// 获得设备
	private BluetoothDevice remoteDevice;
	private boolean SendBroadCastLock = true;

	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final UUID RED_UUID0 = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID20 = UUID
			.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID10 = UUID
			.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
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
	private final static int DISCOUNT = 3;
	// 服务服务端
	private BluetoothGattServer gattService;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private int mConnectionState = STATE_DISCONNECTED;
	private byte[] token;
	private String LockName;
	// 获得随机数
	private int randomKey = 0;
	// 加密
	private byte[] encryptToken;
	private String hexString;
	private Handler mHandler = new Handler();
	/**
	 * Scan timeout in milliseconds: 60000 ms is 60 seconds, after which scanLeDevice's posted
	 * runnable stops the LE scan.
	 */
	private int SCAN_PERIOD = 60000;
	private int notifyfff1 = 0;
	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private BluetoothGattCharacteristic gettcharacteristicsFF21;
	/**
	 * Phase of the ff20 exchange: 1 reads the remaining-count characteristic ff27, and 2 reads
	 * password characteristic ff26 once per call until the list is full.
	 */
	private int SwitchNum = 1;
	private byte[] password;
	private int pwdnum=-1;
	private BluetoothGattCharacteristic gettcharacteristicsFF23;
	private BluetoothGattCharacteristic gettcharacteristicsFF25;
	/**
	 * Number of passwords the lock reports, taken from the first byte of ff27, so a negative byte
	 * gives a negative count.
	 */
	private int count=0;
	private String device_id;
	private String Equipmenttype;
	Handler mhHandler = new Handler();
	private boolean judgeBluetooth;
	private List<String> listDeviceName;
	int delete=-1;
	private Map<String,Integer> map0;
	/**
	 * True while the fff0 token handshake is still pending; once it is false, onServicesDiscovered
	 * switches to the ff20 password reads.
	 */
	private boolean setboolean=true;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a start with mode 0 (the "value" extra, default 0) and a non-null device_id begins
		// scanning. A null intent throws inside the try, the exception is swallowed, and mode
		// stays 0.
		listDeviceName = GetDeviceName.Obtaindata(SyncPasswordService.this);


		int mode = 0;
		try {
			device_id = intent.getStringExtra("device_id");
			Equipmenttype = intent.getStringExtra("Equipmenttype");
			
			mode = intent.getIntExtra("value", 0);
            if (mode==0&&device_id!=null) {
            	Log.i("xml","JubeBluetooth");
            	JudgeBluetooth();
            	scanLeDevice(true);
			}

		} catch (Exception e) {
		}

		// 获得传值
      
		if (mode == 1) {
			@SuppressWarnings("unused")
			String value = intent.getStringExtra("name");
			@SuppressWarnings("unused")
			String value0 = intent.getStringExtra("pwd");
		}
		return super.onStartCommand(intent, flags, startId);

	}

	// 所有的判断放在这
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean JudgeBluetooth() {
		// 密码List
		list = new ArrayList<String>();

		// 初始化Ble硬件资源，
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return false;
		}
		// 初始化，获得适配器

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		// 判断Bluetooth的打开状态 如果没打开就打开它
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only requests power-on and returns before the radio is up, so scanLeDevice
			// must check isEnabled again rather than rely on this.
			mBluetoothAdapter.enable();
			return true;
		}
		return true;

	}

	// 开始或停止扫描
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// enable() 是异步的：蓝牙还没打开时，等它打开后再扫描
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				// The runnable given to mWaitBluetoothOn calls scanLeDevice(true) again, so
				// scanning restarts through the normal path after the adapter is enabled.
				mWaitBluetoothOn.start();
				return;
			}
			// 扫描周期结束后停止扫描。
			mHandler.postDelayed(new Runnable() {

				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public void run() {
					if (mBluetoothAdapter != null && mLeScanCallback != null) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);

					}
				}
			}, SCAN_PERIOD);
			// The stop timer is posted before the scan starts, so every started scan gets a
			// matching stop SCAN_PERIOD later, even if no device matches.
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	private final WaitBluetoothOn mWaitBluetoothOn = new WaitBluetoothOn(this, new Runnable() { // 蓝牙打开后开始扫描
		public void run() {
			scanLeDevice(true);
		}
	});

	// 设置的扫描结果回调
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi,
				byte[] scanRecord) {
			String stname=null;
			try {

				// A device with no name makes getName() return null, and the exception is caught,
				// so stname stays null and the device is ignored.
				stname=Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml","异常");
			}
            if (device_id==null) {
				mhHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(SyncPasswordService.this, "获得设备ID失败请重新点击", Toast.LENGTH_LONG).show();
						
					}
				});
			}
			// A device is accepted only if its name equals device_id exactly, its RSSI is stronger
			// than -90 dBm (for example -70 passes and -95 fails), and its name appears in the
			// list from GetDeviceName.
			if (device_id!=null&&stname!=null&&stname.equals(device_id)&&rssi>-90) {
				if (listDeviceName.contains(stname)) {
					
				// 连接
                           mBluetoothDeviceAddress = Device.getAddress();
				// 获得远程设备
			remoteDevice = mBluetoothAdapter
							.getRemoteDevice(mBluetoothDeviceAddress);
					// 连接Gatt服务，先释放上一个连接
					if (mBluetoothGatt != null) mBluetoothGatt.close();
					// autoConnect is false, so this makes a direct connection attempt. Closing the
					// previous mBluetoothGatt first means a second match does not leave the
					// earlier client open.
					mBluetoothGatt = remoteDevice.connectGatt(
					SyncPasswordService.this, false, mBluetoothGattCallback);
					Delay.TimeDelay();
					LockName = Device.getName();

	                 // On models whose name contains "HUAWEI", the scan is not stopped here. It is
	                 // stopped later in onConnectionStateChange, after the connection succeeds.
	                 if (Build.MODEL.contains("HUAWEI")) {  

	                	 Log.i("xml", Device.getName()+"rssi是华为手机");
	         
	         		}else if (mBluetoothAdapter != null && mLeScanCallback != null) {
	        			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	        		}

					Log.i("xml", Device.getName() + "rssi" + rssi);
				}
			}

		}
	};

	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A change counts as a connection only when both the status is success and the new
			// state is connected. A disconnect or a failed status takes no action here.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				// 连接成功调用
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// 发现服务
				mBluetoothGatt.discoverServices();
				Log.i("xml", "连接成功，并停止扫描，并且调用服务");
			}
		}

		// 服务发现调用
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

		
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService GattService : services) {

					// For equipment types "111" and "101", the token handshake is skipped by
					// clearing setboolean, so the ff20 block below runs in this same pass. Any
					// other type reads token characteristic fff4 first.
					if (Equipmenttype.equals("111")||Equipmenttype.equals("101")) {
                           setboolean = false;
						
					}else {
						if (RED_UUID0.equals(GattService.getUuid())&&setboolean) {
							// 获取FFF3特征值
							gettcharacteristicsFFF3 = GattService
									.getCharacteristic(RED_UUID3);
							// 读取FFF4特征值，token 到了再写入
							mBluetoothGatt.readCharacteristic(GattService
									.getCharacteristic(RED_UUID4));
			         

						}

					}
					if (RED_UUID20.equals(GattService.getUuid())&&!setboolean) {
						List<BluetoothGattCharacteristic> characteristics = GattService
								.getCharacteristics();

						for (BluetoothGattCharacteristic GattCharacteristic : characteristics) {
							// Only the characteristic that matches the current phase is read.
							// Phase 1 issues a read of ff27, and phase 2 a read of ff26. The
							// result arrives in onCharacteristicRead.
							switch (SwitchNum) {
							case 1:
	                        if (GattCharacteristic.getUuid().equals(
							RED_UUID27)) {
								mBluetoothGatt
										.readCharacteristic(GattCharacteristic);
							}
							break;

                            case 2:
							if (GattCharacteristic.getUuid().equals(
									RED_UUID26)) {
								mBluetoothGatt
										.readCharacteristic(GattCharacteristic);
							}
				        break;

							default:
								break;
							}
						}
					}

				}

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// The token is handled only once: setboolean is cleared before the write, so later
			// fff4 reads are ignored. The rediscovery in SetUpWrite then leads into the ff20
			// password phase.
			if (characteristic.getUuid().equals(RED_UUID4) && setboolean) {
				// 保存数据
				token = characteristic.getValue();
				
			     setboolean=false;

				if (token != null) {
					SetUpWrite();
				}

			}
			switch (SwitchNum) {
			case 1:
					// 门禁开锁密码回调
					if (characteristic.getUuid().equals(RED_UUID27)) {
						// 公式密码剩余个数
						password = characteristic.getValue();
						// An empty count value leaves SwitchNum at 1 and starts no rediscovery, so
						// the exchange stops here.
						if (password == null || password.length == 0) {
							break;
						}
						count = password[0];
	                SwitchNum = 2;
	     	    	// Rediscovering services re-enters onServicesDiscovered, which now reads ff26
	     	    	// because SwitchNum is 2.
	     	    	mBluetoothGatt.discoverServices();
					}
                break;
			case 2:
			   // 密码回调
			   if (characteristic.getUuid().equals(RED_UUID26)) {
				password = characteristic.getValue();
			
				if (password!=null) {
				// With a count of 0, a read still reaches the save step: nothing is added to the
				// list, list.size() 0 equals count, and an empty result is stored and broadcast.
				if (password.length>0 || count == 0) {
					final StringBuilder stringBuilder = new StringBuilder(password.length);
					for (byte byteChar : password)
						stringBuilder.append(String.format("%01X", byteChar));
					final String mAsciiValue = stringBuilder.toString();
					// Each ff26 read adds one password. With count 3, the first two reads take the
					// else branch and trigger another rediscovery, and the third makes the list
					// size 3 and saves the list.
					if (count > 0) list.add(mAsciiValue);
					
					Log.i("xml", "密码是："+mAsciiValue);	
					if (count ==list.size()) {
						SharedPreferences sp=getSharedPreferences("TemporaryPassword", MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// Any earlier entries in "TemporaryPassword" are cleared. The count is
						// then stored under device_id, and password i is stored under device_id
						// followed by i. For device_id "L1", that gives keys "L1", "L10", "L11"
						// and so on.
						edit.clear();
						edit.commit();
						 edit.putInt(device_id, count);
						 edit.commit();
						 for (int i = 0; i <count; i++) {
							 edit.putString(device_id+i, list.get(i));
							 edit.commit();
						 }	
							// The broadcast with action "pwd" carries no extras. Receivers must
							// read the passwords back from the "TemporaryPassword" preferences.
							Intent intent=new Intent();
							intent.setAction("pwd");
							sendBroadcast(intent);
		
						
					}else {
						SwitchNum = 2;
						mBluetoothGatt.discoverServices();
					}
				}
				}
				
			   }
		
					break;
			default:
				break;
			}

		}

	};

	// 数据写入
	protected void SetUpWrite() {

		SharedPreferences sp0 = getSharedPreferences("value", MODE_PRIVATE);

		// The AES key is looked up in the "value" preferences under the lock's advertised name,
		// with an empty string as the default.
		String key = sp0.getString(LockName, "");
		Log.i("xml", "token" + token);
		byte[] encryptToken = AesEncryption.encrypt(token, key);
		Log.i("xml", "encryptToken：" + encryptToken);
		// The packet is 17 bytes: byte 0 holds the value 2, and bytes 1 to 16 hold the ciphertext.
		// Ciphertext longer than 16 bytes, or a null result, aborts the write, and a shorter
		// ciphertext leaves the trailing bytes zero.
		byte[] data0 = new byte[17];
		if (encryptToken == null || encryptToken.length > data0.length - 1) {
			return;
		}

		data0[0] = 2;
		for (int i = 0; i < encryptToken.length; i++) {
			data0[0 + (i + 1)] = encryptToken[i];
		}
		Log.i("xml", "data0：" + data0);

		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		Delay.WriteTimeDelay();
		// Rediscovery runs after the write with setboolean already false, so onServicesDiscovered
		// moves on to the ff20 password reads.
		mBluetoothGatt.discoverServices();

	}

	/**
	 * The scan is stopped only when a GATT client exists. Without a connection, a running scan is
	 * left to the SCAN_PERIOD timer.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the GATT connection and stops the wait on Bluetooth, so no callback can start a
		// new scan after the service is destroyed.
		close();
		mWaitBluetoothOn.stop();

		Log.i("xml","服务已关闭");
	}

}
