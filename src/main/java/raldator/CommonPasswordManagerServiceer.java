/*
 * Runs in the background to find a Bluetooth LE lock whose advertised name equals the device_id it
 * was started with, connect to it over GATT, and list, add or delete the lock's common passwords.
 * Each start intent's "value" extra picks the action: 0 checks the adapter and scans, 1 deletes a
 * slot, 2 adds a name and password. Unless the equipment type is 111 or 101, discovery first reads
 * a token from FFF4, encrypts it with a per-lock key from SharedPreferences, writes it to FFF3 and
 * rediscovers services. With that done, discovery caches the FF20 service's characteristics, reads
 * the password count from FF23, then reads FF22 once per entry, and reports through "ff23" and
 * "ff21" broadcasts. Delete and add write through the characteristics cached by that discovery, so
 * they depend on an earlier connection in the same service instance.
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

import cn.com.evvoro.main.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import until.AesEncryption;
import until.ConversionCharacter;
import until.Delay;
import until.WaitBluetoothOn;

/**
 * 	整个蓝牙在连接后收到返回值为 “2” 就代表成功
 *
 */
@SuppressLint("NewApi")
public class CommonPasswordManagerServiceer extends Service {

	private static final int DISCOUNT = 3;

	/**
	 * Service FFF0 holds the token characteristics FFF3, which is written, and FFF4, which is
	 * read; service FF20 holds the password characteristics FF21 to FF24.
	 */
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
	// 设置连通密码
	private static final UUID RED_UUID21 = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	// 取连通密码
	private static final UUID RED_UUID22 = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	// 读公共密码数量
	private static final UUID RED_UUID23 = UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	// 删公共密码
	private static final UUID RED_UUID24 = UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID25 = UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");

	private static final UUID RED_UUID26 = UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID27 = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID28 = UUID.fromString("0000ff28-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID29 = UUID.fromString("0000ff29-0000-1000-8000-00805f9b34fb");
	private boolean SendBroadCastLock = true;
	private BluetoothGattServer gattService;

	private Handler mHandler = new Handler();
	private Handler mhHandler = new Handler();		//显示悬浮土司
	private Map<String, Integer> map0;
	/**
	 * True while the token exchange is pending; it is cleared once the token is read, or forced
	 * false for types 111 and 101, which moves discovery from the FFF0 branch to the FF20 branch.
	 */
	private boolean setboolean = true;

	/**
	 * Compared with each scanned device's advertised name to pick the lock to connect to.
	 */
	private String device_id;			//设备ID

	private boolean judgeBluetooth;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;

	private BluetoothGatt mBluetoothGatt;// 将要连接的设备
	private BluetoothDevice remoteDevice;// 将要连接的设备
	private String mBluetoothDeviceAddress;

	private final static int STATE_DISCONNECTED = 0;
	private final static int STATE_CONNECTING = 1;
	private final static int STATE_CONNECTED = 2;
	private int mConnectionState = STATE_DISCONNECTED;

	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private byte[] token;		//获取的 token
	private byte[] encryptToken;		//加密后的 token
	private String Equipmenttype;

	private int randomKey = 0;
	private String LockName;
	/**
	 * Length of a scan in milliseconds: 60 * 1000 = 60000, one minute.
	 */
	private int SCAN_PERIOD =60 * 1000;
	private String hexString;

	private BluetoothGattCharacteristic  gettcharacteristicsFF21,gettcharacteristicsFF22,gettcharacteristicsFF23,gettcharacteristicsFF24;

	/**
	 * Holds the last raw value read from FF23 or FF22.
	 */
	private byte[] Commonpassword;
	/**
	 * Filled as alternating name and password strings, so each stored password takes two entries.
	 */
	private List<String> list;		//放公共密码的值

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays 0 if reading the intent throws; the empty catch then leaves every branch below
		// unrun.
		int value=0;
		String name =null;
		String password=null;
		try {
			device_id = intent.getStringExtra("device_id");
			value = intent.getIntExtra("value",0);
			// Value 0 needs a device ID and starts a fresh session: the adapter is checked, a scan
			// begins and the list is reset.
			if(value==0 && device_id!=null){
				Log.i("xml","JubeBluetooth");
				Equipmenttype = intent.getStringExtra("Equipmenttype");
				setboolean = true;		//每次连接都重新取token
				JudgeBluetooth();
				scanLeDevice(true);
				list=new ArrayList<String>();
			}
		} catch (Exception e) {
		}
		// Values 1 and 2 write through characteristics cached by an earlier connection, so they
		// follow a value-0 start.
		if(value==1){
			delete = intent.getIntExtra("Delete", 0);
			value = 1;
			delete();
		}
		if(value==2){
			name = intent.getStringExtra("name");
			password = intent.getStringExtra("password");
			Log.i("xml","JubeBluetooth22"+name+password);
			AddPwd(name,password);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// 实现了3个判断的功能：1、是否支持蓝牙 2、是否有蓝牙适配器 3、是否打开了蓝牙功能
	@TargetApi(18)
	private boolean JudgeBluetooth() {
		//判断手机是否支持ble，如果不支持 return false
		mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// onStartCommand ignores this result; scanLeDevice checks for a null adapter itself.
		if (mBluetoothManager == null) {
			//1、手机不支持蓝牙
			return false;
		}
		//BluetoothAdapter 是Android蓝牙开发的基本功能原语。允许执行基本的蓝牙任务，如启动设备发现，查询配对设备列表,设置服务器套接字接听其他设备，并创建一个BluetoothDevice设备。初始化以及其他功能。
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		//2、设备没有这个适配器。
		if (mBluetoothAdapter == null) {
			return false;
		}
		//3、设备没有打开蓝牙
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only requests the switch-on, so the radio may still be off on return, a
			// case that scanLeDevice handles.
			mBluetoothAdapter.enable();
		}
		return true;
	}

	@TargetApi(18)  //安卓4.3新定义的函数（start和stop定义的一样），其回调的结构也多了一个device（或称device register）。
	private void scanLeDevice(final boolean enable)// 搜索蓝牙设备
	{
		if (enable) {
			//enable() 是异步的：蓝牙还没打开时，等它打开后再扫描
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				// The WaitBluetoothOn callback calls scanLeDevice(true) again once the adapter is
				// on, so the scan resumes from there.
				mWaitBluetoothOn.start();
				return;
			}
			// The stop is posted before the scan starts, so every scan ends after SCAN_PERIOD even
			// if no matching lock appears.
			mHandler.postDelayed(new Runnable() {
				@TargetApi(18)
				@Override
				public void run() {
					if (mBluetoothAdapter != null && mLeScanCallback != null) {		//停止扫描
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			},SCAN_PERIOD);
			if(mBluetoothAdapter != null && mLeScanCallback !=null){
				mBluetoothAdapter.startLeScan(mLeScanCallback);		//开始扫描
			}
		}else{
			if (mBluetoothAdapter != null && mLeScanCallback != null) {		//停止扫描
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

	}

	private final WaitBluetoothOn mWaitBluetoothOn = new WaitBluetoothOn(this, new Runnable() { // 蓝牙打开后开始扫描
		public void run() {
			scanLeDevice(true);
		}
	});

	/**
	 * Set to 3 when FF21 is found or a delete begins, and to 0 after a delete triggers
	 * rediscovery.
	 */
	int SwitchNum;		//判断是从哪个case继续执行
	/**
	 * Stays -1 until a count is read from FF23; AddPwd compares it with 10, so -1 also lets an add
	 * through.
	 */
	int pwdnum=-1;
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {// 寻找蓝牙设备的回调
		//在开始扫描的过程中，当发现每一个远程BLE device都会回调此方法，
		// 回调方法参数中的device是设备对象，rssi是远程设备的强度，scanRecord是蓝牙4.0协议中scan response中的数据.
		@Override
		public void onLeScan(final BluetoothDevice Device, final int rssi,
							 byte[] scanRecord) {
			String stname = null;
			try {
				// getName() may return null; the exception is caught and stname stays null, so
				// that device is skipped.
				stname = Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml", "异常");

			}
			// Posted on every scan result for as long as no device ID is known.
			if (device_id == null) {
				/**
				 * 没有设备ID时 会悬浮显示这个土司的
				 */
				mhHandler.post(new Runnable() {		//悬浮土司
					@Override
					public void run() {
						Toast.makeText(CommonPasswordManagerServiceer.this, R.string.huodeshebeiIDshibai, Toast.LENGTH_LONG).show();
					}
				});
			}
			//device_id != null 表示能连接呢
			if (device_id != null) {
				//stname.equals(device_id) 表示连接的锁和手机存的锁id一样
				//rssi>-80 表示手机和蓝牙之间的距离
				if (stname != null && stname.equals(device_id) && rssi > -80) {
					// A match needs the name to equal device_id and RSSI above -80 dBm, e.g. -75
					// passes and -85 is skipped.
					mBluetoothDeviceAddress = Device.getAddress(); // 查询连接设备的地址
					remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
					// Releasing the previous GATT first keeps a repeated match from leaving an
					// earlier connection open.
					close();		//先释放上一个连接
					// autoConnect is false, so this is a direct connection attempt whose events
					// arrive in mBluetoothGattCallback.
					mBluetoothGatt = remoteDevice.connectGatt(CommonPasswordManagerServiceer.this, false, mBluetoothGattCallback);
					//外围设备可以作为服务器，然后从作为一个GATT客户端，我们也可以能够从外设上获得服务，特征，等。通过一个连接。
					// 调用connectGatt方法建立连接，Android会在这一步调用回调函数onConnectionStateChange。
					//autoConnect (boolean) 连接一旦断开，是立即连接还是系统搜寻到这个设备后再连接
					Delay.TimeDelay();
					//device.getName()：BLE外设的名称（可能为空）。
					LockName = Device.getName();
					// On models whose name contains HUAWEI the scan is left running here; it stops
					// in onConnectionStateChange or at the SCAN_PERIOD timeout.
					if (Build.MODEL.contains("HUAWEI")) {
						Log.i("xml", Device.getName() + "rssi是华为手机");
					} else if(mBluetoothAdapter != null && mLeScanCallback !=null){
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
					Log.i("xml", Device.getName() + "rssi" + rssi);
				}
			}

		}
	};

	private int notifyfff1 = 0;
	/**
	 * Slot index taken from the "Delete" extra; -1 makes delete() do nothing.
	 */
	int delete = -1;

	// GATT通讯主要是靠两个类BluetoothGatt和BluetoothGattCallback。主要方法和回调的传递都在这两个类里面。
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		//然后从作为一个GATT客户端，可以从外设上获得服务，特征，等。
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,
											int status, int newState) {
			//BluetoothProfile.STATE_DISCONNECTED = 状态从已连接到未连接,=2 状态从未连接到已连接
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				// Once connected, scanning stops, and discoverServices() leads to
				// onServicesDiscovered.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mBluetoothGatt.discoverServices();
				Log.i("xml", "连接成功，并停止扫描，并且调用服务");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// 发现服务的回调
				//BluetoothGattService,BluetoothGattService包含了一组Characteristics,每一个characteristic又包含了一个Value和0个或者多个Descriptor。
				List<BluetoothGattService> gattServices = gatt.getServices();

				for (final BluetoothGattService GattService : gattServices) {
					Log.i("xml","设备类型："+Equipmenttype);
					// Types 111 and 101 skip the token exchange, so only the FF20 branch below
					// runs for them.
					if (Equipmenttype.equals("111")||Equipmenttype.equals("101")){		//Panda3
						setboolean = false;
					}
					//获取token令牌并写入
					if (RED_UUID0.equals(GattService.getUuid()) && setboolean) {		//无论加密
							// FFF3 is cached for SetUpWrite, and the FFF4 read delivers the token
							// to onCharacteristicRead.
							gettcharacteristicsFFF3 = GattService
									.getCharacteristic(RED_UUID3);
						    mBluetoothGatt.readCharacteristic(GattService.getCharacteristic(RED_UUID4));  		//比较准地拿到密钥
					}
					// Reached on the rediscovery that SetUpWrite or delete starts, or on the first
					// discovery for types 111 and 101.
					if (RED_UUID20.equals(GattService.getUuid())&&!setboolean) {
						List<BluetoothGattCharacteristic> list = GattService.getCharacteristics();
						for (BluetoothGattCharacteristic GattCharacteristic : list) {
							if (GattCharacteristic.getUuid().equals(RED_UUID23)) {		//读取公共密码数量
								// Starts the listing chain; the read callback uses
								// gettcharacteristicsFF22, so that field must be cached by the
								// time the reply arrives.
								mBluetoothGatt.readCharacteristic(GattCharacteristic);
								gettcharacteristicsFF23 = GattCharacteristic;
                                try {
                                    Thread.sleep(500);
                                }catch (InterruptedException e){
                                    e.printStackTrace();
                                }
								Log.i("xml","获得RED_UUID23");
							}
							if (GattCharacteristic.getUuid().equals(RED_UUID22)){
								gettcharacteristicsFF22 = GattCharacteristic;
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Log.i("xml","获得RED_UUID22");
							}
							if (GattCharacteristic.getUuid().equals(RED_UUID21)){
								gettcharacteristicsFF21 = GattCharacteristic;
								SwitchNum = 3;
								try {
									Thread.sleep(100);
								}catch (InterruptedException e){
									e.printStackTrace();
								}
							}
							if (GattCharacteristic.getUuid().equals(RED_UUID24)){
								gettcharacteristicsFF24 = GattCharacteristic;		//删掉个别普通密码
								try {
									Thread.sleep(100);
								}catch (InterruptedException e){
									e.printStackTrace();
								}
							}

						}
					}
				}
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			Log.i("xml","进入回调，获取值");
				if(!Equipmenttype.equals("111")&&!Equipmenttype.equals("101")) {		//Panda3虎斑豹,101Panda3蓝王猎豹
					if (characteristic.getUuid().equals(RED_UUID4)&&setboolean) {
						// setboolean is cleared before SetUpWrite, so the rediscovery it triggers
						// goes to the FF20 branch instead of reading the token again.
						token = characteristic.getValue();		//获取的token值
						setboolean = false;
						if (token != null) {
							SetUpWrite();		//加密处理
						}
					}
				}
			if (characteristic.getUuid().equals(RED_UUID23)){		//读取公共密码数量成功
				Log.i("xml","进入回调，获取值执行23");
				Commonpassword = characteristic.getValue();
				// Each count read restarts the list, so a rediscovery does not append to a
				// previous listing.
				list = new ArrayList<String>();
				// The raw bytes are turned into hex text and parsed as decimal, e.g. one byte 0x07
				// gives "07" and 7; if the parse throws, pwdnum keeps its previous value.
				String num = ConversionCharacter.bytesToHexString(Commonpassword);		//返回给熊猫
					try {
						pwdnum = Integer.parseInt(num);
					}catch (Exception e){

					}
				Log.i("xml","执行23,读取密码的个数："+num);
				// A count of 0 sends "ff23" without a "list" extra, which tells the receiver the
				// lock holds no passwords.
				if (pwdnum ==0){		//返回0表示无密码
					Intent intent = new Intent();
					intent.setAction("ff23");
					sendBroadcast(intent);
				}else {		//开始读密码了
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						// The first FF22 read; each later read is issued from the FF22 branch
						// below.
						mBluetoothGatt.readCharacteristic(gettcharacteristicsFF22);		//启动获取密码结果
				}
			}
			if (characteristic.getUuid().equals(RED_UUID22)){		//执行完毕读取公共密码
				Log.i("xml","进入回调，获取值执行22"+characteristic.getValue());
				Commonpassword = characteristic.getValue();
				StringBuilder stringBuilder = new StringBuilder( 1);		//byte[] bytes
				// Byte 0 is the numeric password, written as two uppercase hex digits, and the
				// remaining bytes are the '#'-padded name, e.g. {0x12,'a','b','#'} gives password
				// "12" and name "ab".
				byte bb[] = new byte[Commonpassword.length-1];
				int i = 0;
				for (byte b : Commonpassword) {
					if (i == 0) {
						//%02X 是个占位符，2表示2位，X是大写的意思，后面是具体用该符号(字符、字符串、int),format的时候进行格式化
						stringBuilder.append(String.format("%02X", b));	//stringBuilder.append 字符第一位，int型密码
					} else {
						bb[i-1] = b;		// 读到带#的名字
					}
					i++;
				}
				String password = stringBuilder.toString();  // 字符串密码
				// Uses the platform default charset, which is UTF-8 on Android, the same encoding
				// AddPwd uses for names.
				String nikename = new String(bb);
				nikename = nikename.replace("#","");		//去掉#
				Log.i("xml","读取到的密码name:"+nikename+"num："+password);

				list.add(nikename);
				list.add(password);
				// The list holds name and password pairs, so size/2 is the number of entries read
				// so far. FF22 is read again for each entry until that matches the count from
				// FF23. The list restarts with each count read from FF23.
				if(pwdnum == list.size()/2){		//如果数量一致那么就返回结果给熊猫
					Intent intent = new Intent();
					intent.setAction("ff23");
					// The extra is the list's toString, e.g. "[ab, 12, cd, 34]" for two entries.
					intent.putExtra("list", "" + String.valueOf(list));
					sendBroadcast(intent);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
                    }
				}else{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mBluetoothGatt.readCharacteristic(gettcharacteristicsFF22);
				}

		}
	}
		// 接受写入回调
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			Log.i("xml","写入值完成进行回调"+characteristic.getValue());
			// Every successful write, whichever characteristic it targets, broadcasts "ff21" with
			// v=2. The class comment treats 2 as success.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Intent intent = new Intent();
				intent.setAction("ff21");
				intent.putExtra("v", 2);//传数字
				sendBroadcast(intent);
			}
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
	};
	/**
	 * 删除 自定义密码
	 */
	public void delete() {
		Log.i("xml", "删除:"+delete);
		if(delete!=-1) {

			// The service comes from the FF24 characteristic cached during discovery, and FF24 is
			// fetched from it again before the write.
			BluetoothGattService GattService = gettcharacteristicsFF24.getService();
			BluetoothGattCharacteristic gettcharacteristicsFF24_1 = GattService
					.getCharacteristic(RED_UUID24);
			SwitchNum = 3;
			// Indexes 0 to 9 are written as one byte equal to the index, e.g. 4 writes {4}; any
			// other index writes nothing, but the toast and reconnect below still run.
			switch (delete) {
				case 0:
					byte[] by0 = {0};
					gettcharacteristicsFF24_1.setValue(by0);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 1:
					byte[] by1 = {1};
					gettcharacteristicsFF24_1.setValue(by1);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 2:
					byte[] by2 = {2};
					gettcharacteristicsFF24_1.setValue(by2);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 3:
					byte[] by3 = {3};
					gettcharacteristicsFF24_1.setValue(by3);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 4:
					byte[] by4 = {4};
					gettcharacteristicsFF24_1.setValue(by4);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 5:
					byte[] by5 = {5};
					gettcharacteristicsFF24_1.setValue(by5);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 6:
					byte[] by6 = {6};
					gettcharacteristicsFF24_1.setValue(by6);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 7:
					byte[] by7 = {7};
					gettcharacteristicsFF24_1.setValue(by7);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 8:
					byte[] by8 = {8};
					gettcharacteristicsFF24_1.setValue(by8);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
				case 9:
					byte[] by9 = {9};
					gettcharacteristicsFF24_1.setValue(by9);
					mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF24_1);
					break;
			}
			Delay.WriteTimeDelay();
			/**
			 * 删除成功后连上--发现服务获取ff21回调中
			 */
			mhHandler.post(new Runnable() {		//悬浮土司
				@Override
				public void run() {
					Toast.makeText(CommonPasswordManagerServiceer.this, "删除成功", Toast.LENGTH_LONG).show();
				}
			});
			// Reconnecting and rediscovering runs the FF20 branch again; with setboolean already
			// false, that rereads FF23 and rebuilds the list.
			mBluetoothGatt.connect();
			SwitchNum = 0;
			mBluetoothGatt.discoverServices();
		}
	}
	// GATT，会将传输上来的token重新加密然后再传输给蓝牙模块
	protected void SetUpWrite() {
        SharedPreferences sd = getSharedPreferences("value", Context.MODE_PRIVATE);
        // The AES key is stored per lock, keyed by the advertised name saved when the scan
        // matched.
        String key = sd.getString(LockName, "");
		Log.i("xml","token"+token);
        // token is the raw value read from FFF4.
        byte[] encryptToken = AesEncryption.encrypt(token, key);
		Log.i("xml","进入设置状态encryptToken："+encryptToken);
        // The frame is 17 bytes: a leading 2, then the encrypted token in indexes 1 to 16, so the
        // ciphertext must be at most 16 bytes long.
        byte[] data0 = new byte[16 + 1];
        data0[0] = 2;
        for (int i = 0; i < encryptToken.length; i++) {
            data0[i + 1] = encryptToken[i];
        }
		Log.i("xml","data0："+data0);
        gettcharacteristicsFFF3.setValue(data0);
        mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);//终于写入token的熊猫开关
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Because setboolean was cleared before this call, the discovery started here takes the
        // FF20 branch.
        mBluetoothGatt.discoverServices();
	}

    /**
     * 添加普通密码
     */
    public void AddPwd(String name,String pwd) {
		// Adds only when fewer than 10 passwords are stored, or when no count has been read yet
		// (-1).
		if(pwdnum < 10 ){		//当已存的密码小于10个的时候，进行添加

			byte[] UserNameByte ;
			byte[] PasswordByte;
			try {
				UserNameByte = name.getBytes("UTF-8");		//编码
			} catch (UnsupportedEncodingException e) {
				UserNameByte = null;
				e.printStackTrace();
			}
			// Pads the name with '#' up to 12 bytes of UTF-8, e.g. "ab" (2 bytes) gets ten '#',
			// giving exactly 12 bytes; a name of 12 or more bytes is left unpadded.
			int nameLength = UserNameByte.length;
			for(int i = 0 ;i <12- nameLength;i++){
				name=name.concat("#");
			}
			try {
				UserNameByte = name.getBytes("UTF-8");		//编码
			} catch (UnsupportedEncodingException e) {
				UserNameByte = null;
				e.printStackTrace();
			}
			// Each password character becomes a byte holding its digit value, e.g. "1234" gives
			// {1,2,3,4}; a non-digit makes parseInt throw NumberFormatException.
			PasswordByte = new byte[pwd.length()];		//String password
			for (int j = 0; j < pwd.length(); j++)
			{
				PasswordByte[j] = (byte) Integer.parseInt(pwd.charAt(j) + "");
			}
			// Name bytes come first, then the digits, e.g. 12 + 4 = 16 bytes for a four-digit
			// password.
			byte[] data0 = new byte[UserNameByte.length
					+ PasswordByte.length];
			System.arraycopy(UserNameByte, 0, data0, 0,
					UserNameByte.length);
			System.arraycopy(PasswordByte, 0, data0, UserNameByte.length,
					PasswordByte.length);
			if(gettcharacteristicsFF21!=null){//此处！=null,当返回-1时，gettcharacteristicsFF21不可用
				// FF21 is fetched from its service again before the write, and a successful write
				// is broadcast as "ff21" by onCharacteristicWrite.
				BluetoothGattService GattService = gettcharacteristicsFF21.getService();
				BluetoothGattCharacteristic gettcharacteristicsFF21_1 = GattService
						.getCharacteristic(RED_UUID21);
				gettcharacteristicsFF21_1.setValue(data0);
				mBluetoothGatt.writeCharacteristic(gettcharacteristicsFF21_1);
				try {
					Thread.sleep(50);
				}catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}
    }

	/**
	 * Called before each new connectGatt and on destroy; it disconnects first and then releases
	 * the GATT client.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the GATT connection and stops waiting for the adapter to turn on, so no scan
		// starts after the service is gone.
		close();
		mWaitBluetoothOn.stop();
		Log.i("xml", "服务已关闭");
	}

}
