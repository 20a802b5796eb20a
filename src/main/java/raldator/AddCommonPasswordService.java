/*
 * Android service that adds a common password to a BLE lock over two starts. A start with value 0
 * and a device_id enables Bluetooth, scans for a device whose name equals that id and appears in
 * the saved name list, and connects. GATT callbacks then chain through shared flags: read a token
 * from FFF4, write it AES-encrypted to FFF3, read the stored-password count from FF23, then keep
 * FF21 and broadcast "ff21" with v=1. A later start with value 1 passes name and pwd to AddPwd,
 * which writes them to FF21; that write's callback closes the connection.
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import until.AesEncryption;
import until.ConversionCharacter;
import until.Delay;
import until.GetDeviceName;
import until.WaitBluetoothOn;

/**
 * 常用密码添加
 *
 */
@SuppressLint("NewApi") public class AddCommonPasswordService extends Service {
	private static final int DISCOUNT = 3;
	private static final UUID RED_UUID0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID20 = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID10 = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID8 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID9 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID21 = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID22 = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID23 = UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID24 = UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID25 = UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID26 = UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID27 = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID28 = UUID.fromString("0000ff28-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID29 = UUID.fromString("0000ff29-0000-1000-8000-00805f9b34fb");
	private boolean SendBroadCastLock = true;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice remoteDevice;
	private boolean judgeBluetooth;
	private List<String> listDeviceName;
	private String mBluetoothDeviceAddress;
	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private int randomKey = 0;
	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private List<String> list;
	private Map<String, Integer> map0;
	private String hexString;
	private String device_id;
	private BluetoothGattServer gattService;
	private Handler mHandler = new Handler();
	/**
	 * Scan timeout in milliseconds: scanLeDevice stops the scan 60 s after starting it.
	 */
	private int SCAN_PERIOD = 60000;
	/**
	 * Step within the FF20 service: 0 reads FF23, 1 keeps FF21; onCharacteristicRead moves it from
	 * 0 to 1 and rediscovers services.
	 */
	private int SwitchNum;
	private int notifyfff1 = 0;
	private String LockName;
	private byte[] Commonpassword;
	private BluetoothGattCharacteristic gettcharacteristicsFF23;
	private byte[] encryptToken;
	private byte[] token;
	private BluetoothGattCharacteristic gettcharacteristicsFF24;
	/**
	 * Stored-password count read from FF23; it stays -1 until a read parses, and AddPwd writes
	 * only while it is below 10.
	 */
	private int pwdnum = -1;
	Handler mhHandler = new Handler();
	int delete = -1;
	private BluetoothGattCharacteristic gettcharacteristicsFF21;
	/**
	 * True until the FFF4 token has been read; while true, service discovery authenticates through
	 * FFF0, and afterwards it walks the FF20 service instead.
	 */
	private boolean setboolean = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Names of devices this service may connect to; onLeScan connects only to a name found
		// here.
		listDeviceName = GetDeviceName.Obtaindata(AddCommonPasswordService.this);
		int value = 0;
		try {
			device_id = intent.getStringExtra("device_id");
			value = intent.getIntExtra("value", 0);
			// Value defaults to 0, so a start with only device_id begins the scan; any exception
			// here, such as from a null intent, is swallowed and value stays 0.
			if (value == 0 && device_id != null) {
				Log.i("xml", "JubeBluetooth");
				JudgeBluetooth();
				scanLeDevice(true);
				list = new ArrayList<String>();
			}
		} catch (Exception e) {

		}
		//保存常用密码
		//参数1昵称 参数2密码
		if (value == 1) {
			String name = intent.getStringExtra("name");
			String pwd = intent.getStringExtra("pwd");
			AddPwd(name, pwd);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 
	 * @return 打开蓝牙
	 */
	@TargetApi(18)
	private boolean JudgeBluetooth() {
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);     
		if (mBluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();    //得到适配器对象
		if (mBluetoothAdapter == null) {
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {					//判断蓝牙是否已打开
			mBluetoothAdapter.enable();
		}
		return true;
	}
	/**
	 * 
	 * 扫描设备
	 */
	@TargetApi(18)
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// enable() 是异步的：蓝牙还没打开时，等它打开后再扫描
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				mWaitBluetoothOn.start();
				return;
			}
			// The stop is posted before the scan starts, so each scan started here ends after
			// SCAN_PERIOD even if no device matches.
			mHandler.postDelayed(new Runnable() {
				@TargetApi(18)
				@Override
				public void run() {
					if (mBluetoothAdapter != null && mLeScanCallback != null) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);      //停止扫描设备，并传递回调接口           
					}
				}
			}, SCAN_PERIOD);

			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);     //扫描广播包
			}
		} else {
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Reruns scanLeDevice(true) once Bluetooth is on; started only when scanLeDevice finds the
	 * adapter still off, and stopped in onDestroy.
	 */
	private final WaitBluetoothOn mWaitBluetoothOn = new WaitBluetoothOn(this, new Runnable() { // 蓝牙打开后开始扫描
		public void run() {
			scanLeDevice(true);
		}
	});

	/**
	 * 
	 * scanLeDevice的CallBack
	 */
	BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi,
				byte[] scanRecord) {
			String stname = null;
			// getName can return null, which makes toString throw; stname then stays null and the
			// device never matches.
			try {
				stname = Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml", "异常");
			}
			// Without a device_id every scan result posts this toast to the main thread.
			if (device_id == null) {
				mhHandler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(AddCommonPasswordService.this, "获得设备ID失败请重新点击", Toast.LENGTH_LONG).show();
					}
				});
			}
			if (device_id != null && stname != null && stname.equals(device_id)
					&& listDeviceName.contains(stname)) {
				mBluetoothDeviceAddress = Device.getAddress();       //得到该设备的硬件地址
				remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
				if (mBluetoothGatt != null) mBluetoothGatt.close();      //先释放上一个连接
				mBluetoothGatt = remoteDevice.connectGatt(AddCommonPasswordService.this,                                 //连接设备
						false, mBluetoothGattCallback);
				// LockName is set after connectGatt and Delay.TimeDelay; SetUpWrite reads it later
				// to pick the AES key from the "value" preferences.
				Delay.TimeDelay();
				// 获取锁的名称
				 LockName = Device.getName();

				// On models whose name contains HUAWEI the scan keeps running here;
				// onConnectionStateChange or the SCAN_PERIOD timer stops it.
				if (Build.MODEL.contains("HUAWEI")) {
					Log.i("xml", Device.getName() + "rssi是华为手机");
				} else {
					if (mBluetoothAdapter != null && mLeScanCallback != null) {
						mBluetoothAdapter
								.stopLeScan(mLeScanCallback);         //停止扫描设备，并传递回调接口
					}
				}
				Log.i("xml", Device.getName() + "rssi" + rssi);
			}

		}

	};
	/**
	 * 
	 * 连接时回调，读、写、状态改变、等
	 */
	private final BluetoothGattCallback mBluetoothGattCallback =
			new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,
				int status, int newState) {
			// Only a successful connect goes on; discoverServices leads to onServicesDiscovered,
			// and later steps call discoverServices again to re-enter it.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mBluetoothGatt.discoverServices();                //调用onServicesDiscovered回调
				Log.i("xml", "连接成功，并停止扫描，并且调用服务");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i("xml", "执行回调");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = gatt
						.getServices();                   //得到服务的集合,使用时要判断连接状态
				for (final BluetoothGattService GattService : gattServices) {
					// First discovery, while setboolean is true: keep FFF3 for the encrypted token
					// and read FFF4, whose value arrives in onCharacteristicRead.
					if (RED_UUID0.equals(GattService.getUuid())
							&& setboolean) {
						gettcharacteristicsFFF3 = GattService
								.getCharacteristic(RED_UUID3);

						mBluetoothGatt.readCharacteristic(GattService.getCharacteristic(RED_UUID4));

					}
					// 获取常用密码
					
					if (RED_UUID20.equals(GattService.getUuid()) && !setboolean) {
						List<BluetoothGattCharacteristic> gattCharacteristics = GattService
								.getCharacteristics();

						for (final BluetoothGattCharacteristic GattCharacteristic : gattCharacteristics) {

							// Reached on discoveries after the token read; SwitchNum picks which
							// FF20 characteristic this pass handles.
							switch (SwitchNum) {
							case 0:
								if (GattCharacteristic.getUuid().equals(
										RED_UUID23)) {
									mBluetoothGatt.readCharacteristic(GattCharacteristic);
								}
								break;
							case 1:
								if (GattCharacteristic.getUuid().equals(
										RED_UUID21)) {
									Log.i("xml", "获得特征值");
									gettcharacteristicsFF21 = GattCharacteristic;
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Announces by broadcast action "ff21" with v=1 that FF21 is
									// now stored for AddPwd.
									Intent intent = new Intent();
									intent.setAction("ff21");
									intent.putExtra("v", 1);
									sendBroadcast(intent);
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
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// The password write on FF21 closes the connection, whatever its status.
			Log.i("xml", "写入成功..............");
			if (RED_UUID21.equals(characteristic.getUuid())) close();
		};

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			// The token read: clearing setboolean first makes the rediscovery started by
			// SetUpWrite take the FF20 branch; a null token ends the chain here, with nothing
			// written.
			if (characteristic.getUuid().equals(RED_UUID4) && setboolean) { // 随机数
				token = characteristic.getValue();
				setboolean = false;
				if (token != null) {
					SetUpWrite();
				}
			}
			// SwitchNum is still 0 during the token read, but the FF23 check keeps that read out
			// of this case.
			switch (SwitchNum) {
			case 0:
				if (characteristic.getUuid().equals(RED_UUID23)) {
					Commonpassword = characteristic.getValue();
					String num = ConversionCharacter.bytesToHexString(Commonpassword);
					// The value's hex text is parsed as a decimal number, so a byte 0x10 gives
					// "10" and pwdnum 10, the full count; hex text with letters fails and pwdnum
					// keeps its old value.
					try {
						pwdnum = Integer.parseInt(num);
					} catch (Exception e) {
					}
					
					Log.i("xml", "执行23"+num);
					if (pwdnum == 10) {
						mHandler.post(new Runnable() {							
							@Override
							public void run() {
								Toast.makeText(AddCommonPasswordService.this, "常用密码已经添加满！请删除后在添加.", Toast.LENGTH_LONG).show();
							}
						});
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Moving to step 1 before rediscovering makes the next onServicesDiscovered
					// store FF21 instead of reading FF23 again.
					SwitchNum =1;
					mBluetoothGatt.discoverServices();
				}

				break;

			default:
				break;
			}
		}
	};
	protected void SetUpWrite() {

		SharedPreferences sp = getSharedPreferences("value", MODE_PRIVATE);    //得到保存的数据
		final String string = sp.getString(LockName, "");
		 // The AES key text is the entry saved under the lock's name in the "value" preferences.
		 byte[] encryptToken = AesEncryption.encrypt(token, string);
		 Log.i("xml", "encryptToken：" +encryptToken);

		// Frame: command byte 0x02 followed by the cipher text; the cipher text must fit in 16
		// bytes, and shorter output leaves trailing zeros.
		byte[] data0 = new byte[17];
		data0[0] = 0x02;
		for (int i = 0; i < encryptToken.length; i++) {
			data0[i+1] = encryptToken[i];
		}
		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		Delay.WriteTimeDelay();
		// Rediscovering services with setboolean now false walks the FF20 service, starting with
		// the FF23 read.
		mBluetoothGatt.discoverServices();

	}

	public void AddPwd(String name,String pwd){
		// pwdnum is -1 when FF23 was never read or parsed, so this check then passes; at 10 or
		// more nothing is written or broadcast.
		if (pwdnum < 10) {
			byte[] nicname = null;
			try {
				nicname = name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Pads the name with one-byte '#' characters to 12 UTF-8 bytes: "Tom" becomes
			// "Tom#########"; a name over 12 bytes gets no padding and stays longer.
			int len = 12-nicname.length;
			for (int i = 0; i < len; i++) {
				name = name.concat("#");   //连接字符串
			}
			
			
			try {
				nicname = name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Each password character becomes one byte holding its digit, so "1234" gives
			// {1,2,3,4} and, with the 12-byte name, a 16-byte write; a non-digit throws
			// NumberFormatException.
			byte[] pw = new byte[pwd.length()];
			for (int i = 0; i < pwd.length(); i++) {
				pw[i] =  Integer.valueOf(Integer.parseInt(pwd.charAt(i)+"")).byteValue();		
			}
			
			byte[] dataToWrite = new byte[nicname.length+pw.length];
			System.arraycopy(nicname, 0, dataToWrite, 0, nicname.length);
			System.arraycopy(pw, 0, dataToWrite, nicname.length, pw.length);
			// Without FF21 from an earlier discovery nothing is written or toasted, but the v=2
			// broadcast below is still sent.
			if (gettcharacteristicsFF21 != null) {			
				BluetoothGattService gattService = gettcharacteristicsFF21.getService();
				BluetoothGattCharacteristic characteristic = gattService
						.getCharacteristic(RED_UUID21);
				characteristic.setValue(dataToWrite);
				mBluetoothGatt.writeCharacteristic(characteristic);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				mhHandler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(AddCommonPasswordService.this, "添加成功", Toast.LENGTH_LONG).show();
					}
				});
				
			
			
		}
			Intent intent = new Intent();
			intent.setAction("ff21");
			intent.putExtra("v", 2);
			sendBroadcast(intent);
	}
	}

	public void close() {
		
		// The scan is stopped only when a connection exists; with a null mBluetoothGatt close does
		// nothing.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			if (mBluetoothAdapter != null && mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);   //停止扫描设备，并传递回调接口
			}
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
