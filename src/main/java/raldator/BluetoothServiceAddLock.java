/*
 * An Android service that, on each start command, makes sure Bluetooth is on and then acts on the
 * "value" extra: 0 tears the connection down, 1 starts a low-energy scan, and 2 writes the add
 * command to the connected lock and stores its key. The scan callback passes each advertisement to
 * JudgingBroadcastState and connects to a device whose result is "Sk" or "Slock" with state 1. The
 * GATT callback then works through four characteristic reads, one per service discovery, kept in
 * order by a counter, and broadcasts what it reads under the action "notifyfff1". Most connection
 * state lives in static fields shared by every instance, and close() releases it.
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

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import until.Delay;
import until.GetDeviceName;

@SuppressLint("NewApi")
public class BluetoothServiceAddLock extends Service {

/**
 * True while the firmware version still has to be requested. Connect sets it, and any write
 * completion clears it, so service discovery writes the version characteristic only until the
 * first write comes back.
 */
protected static boolean STATE = true;
	
	private  int randomKey= 0;
	
	private static String Equipmenttype;
	/**
	 * Service whose characteristics fff1, fff2, fff5 and fff8 are read in that order, and whose
	 * fff6 characteristic is kept for AddLock.
	 */
	private static final UUID RED_UUID0 = 	UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID20 = 	UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID10 = 	UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID1 = 	UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID2 = 	UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID3 = 	UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID4 = 	UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID5 = 	UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID6 = 	UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID8 = 	UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID9 = 	UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID21 = 	UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID22 = 	UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID23 = 	UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID24 = 	UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID25 = 	UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID26 = 	UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID27 = 	UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID28 = 	UUID.fromString("0000ff28-0000-1000-8000-00805f9b34fb");

	private static final UUID RED_UUID29 = 	UUID.fromString("0000ff29-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Writing a single 0x00 to the version characteristic of this service leads, through
	 * onCharacteristicWrite, to a read that onCharacteristicRead parses as the firmware version.
	 */
	private static final UUID RED_UUIDC = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	private static final UUID RED_UUIDversion = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
	
	private static final int DISCOUNT = 3;

	public BluetoothServiceAddLock() {

	}

	private boolean judgeBluetooth;
	private List<String> listDeviceName;
	private static String hexString;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// The boolean result is ignored. The call matters because it fills mBluetoothManager and
		// mBluetoothAdapter, which scanning, connecting and close() all use, and which ClearData
		// nulls after each close.
		JudgeBluetooth();
		listDeviceName = GetDeviceName.Obtaindata(BluetoothServiceAddLock.this);
		int value = 0;
		if (intent != null) {
			// A missing extra gives -1, which matches no branch. A null intent leaves value at 0,
			// so that start command runs close().
			value = intent.getIntExtra("value", -1);
		}
		Log.i("xml", "服务接受到："+value);
		if (value == 0) {
			close();
		} else if (value == 1) {
			scanLeDevice(true);
		} else if (value == 2) {
			AddLock();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean JudgeBluetooth() {
		// Returns false only when there is no manager or no adapter. A disabled adapter has
		// enable() called and still counts as true, without waiting for the radio to come up.
		boolean val = true;
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			val = false;
		} else {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				val = false;
			} else if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
				val = true;
			}
		}

		return val;
	}

	private static BluetoothManager mBluetoothManager;
	private static BluetoothAdapter mBluetoothAdapter;
	private static String mBluetoothDeviceAddress;
	private Handler mHandler = new Handler();
	/**
	 * 115 * 1000 = 115000 ms, so a scan is stopped about 115 seconds after it starts unless a
	 * connection stops it first.
	 */
	private int SCAN_PERIOD = 115 * 1000;// 扫描时间

	private static BluetoothGatt mBluetoothGatt;
	private static BluetoothGattCharacteristic gettcharacteristicsFFF6;
	private static BluetoothDevice remoteDevice;
	private byte[] token;
	private byte[] encryptToken;
	private static int battery ;
	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private BluetoothGattCharacteristic gettcharacteristicsFFF2;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable) { // 扫描设备
		if (enable) {
			// Every enable call posts its own delayed stop. Two scans started in a row post two
			// stops, both aimed at the same callback.
			mHandler.postDelayed(new Runnable() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public void run() {
					if(mLeScanCallback!=null&&mBluetoothAdapter!=null)
					mBluetoothAdapter.stopLeScan(mLeScanCallback);		

				}
			}, SCAN_PERIOD);

			if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	private  static String deviceID;
    private static String LockName;
	/**
	 * Each advertisement is classified by JudgingBroadcastState into a "tag,state" string. A null
	 * device name, a missing comma or a non-numeric state throws inside the try, is logged, and
	 * the device is skipped.
	 */
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		

		@Override
		public void onLeScan(final BluetoothDevice Device, final  int rssi, final byte[] scanRecord) {

			Log.i("xml", "扫描开始");

			try {

				String judgment=JudgingBroadcastState.JudgmentState(Device.getName().toString(), scanRecord);
				Log.i("xml", "返回状态"+judgment);
				String[] sp =judgment.split(",");
				int State=Integer.parseInt(sp[1]);
				
				
				if (sp[0].equals("Sk")) {
					if(State==1){
						Log.i("xml", "这里开始连接锁.................");
						deviceID=Device.getName().toString();
						Connect(Device);
					}

				} else if (sp[0].equals("Slock")) {
					
					if(State==1){
						Log.i("xml", "这里开始连接门禁.................");
						deviceID=Device.getName().toString();
					
						Connect(Device);
					}
				}

			} catch (Exception e) {
				Log.i("xml", "异常");
			}

			
			}

	};

	/**
	 * Any earlier GATT is closed before the new one opens, so only one connection is held at a
	 * time. With autoConnect false the connection is direct. On device models matched by the
	 * model-name check, scanning is not stopped here; it stops in onConnectionStateChange or at
	 * the timed stop.
	 */
	public void Connect(BluetoothDevice Device) { // 连接设备
		mBluetoothDeviceAddress = Device.getAddress();
		
		remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		STATE = true; // 每次连接都重新读一次版本
		mBluetoothGatt = remoteDevice.connectGatt(this, false,
				mBluetoothGattCallback);

		Delay.TimeDelay();
		LockName=Device.getName();
		if (Build.MODEL.contains("HUAWEI")) {
			Log.i("xml", Device.getName() + "rssi是华为手机");
		} else {
			if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Log.i("xml", Device.getName());

	}
	private static  String version;
	

	private BluetoothGattCallback mBluetoothGattCallback;
	private byte notifyfff1 ;
	{
		// count holds the step of the read sequence: 1 reads fff1, 2 reads fff2, 3 reads fff5 and
		// 4 reads fff8. It starts at 1 and goes back to 1 after step 4.
		mBluetoothGattCallback = new BluetoothGattCallback() {
			

			private int count=1;
			
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				
				// Only a successful status with a connected state starts discovery. Failures and
				// disconnects are ignored here, and nothing reconnects.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
					
					mBluetoothGatt.discoverServices(); // 发现设备
					
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					Log.i("xml", "连接成功，并停止扫描，并且调用服务");

					}

			} 
		}
			

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				
				// Discovery runs again after each read step, and each pass issues only the read
				// that matches count. For example, with count at 3 only fff5 is read. Each pass
				// also captures fff6 again and, while STATE is true, writes the version request.
				if (status == BluetoothGatt.GATT_SUCCESS) { // services被Discovered时
					
					// 得到GATT service List
					List<BluetoothGattService> gattServices = gatt
							.getServices();
					for (BluetoothGattService gattService2 : gattServices) { // 遍历GATT service列表

						if (RED_UUIDC.equals(gattService2.getUuid()) && STATE){
							 List<BluetoothGattCharacteristic> gattCharacteristics  = gattService2.getCharacteristics();
							 for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics){
								 if(RED_UUIDversion.equals(gattCharacteristic.getUuid())){
									 gattCharacteristic.setValue(new byte[] {0x00});
									 mBluetoothGatt.writeCharacteristic(gattCharacteristic);
										
								 }
							 }
							
						}
						if (RED_UUID0.equals(gattService2.getUuid())) { // 所需的uuid等同
							
							List<BluetoothGattCharacteristic> gattCharacteristics = gattService2
									.getCharacteristics();

							// 遍历Characteristic列表
							for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

								if(gattCharacteristic.getUuid().equals(RED_UUID6)){
									 gettcharacteristicsFFF6=gattCharacteristic;
									
								}
								switch (count) {
									
								case 1:
									if (gattCharacteristic.getUuid().equals(RED_UUID1)) {
										mBluetoothGatt.readCharacteristic(gattCharacteristic);
										
									} 
									break;
								
								case 2:
									if (gattCharacteristic.getUuid().equals(RED_UUID2)) {
										mBluetoothGatt.readCharacteristic(gattCharacteristic);
										
									} 
									break;
								
									case 3:
									if (gattCharacteristic.getUuid().equals(RED_UUID5)) {
										mBluetoothGatt.readCharacteristic(gattCharacteristic);
										
									} 
									break;
									
									case 4:		
									if (gattCharacteristic.getUuid().equals(RED_UUID8)) {
										mBluetoothGatt.readCharacteristic(gattCharacteristic);
								}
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
				if (RED_UUIDversion.equals(characteristic.getUuid())) { // 读回ffc1，解析版本
					byte[] mValue = characteristic.getValue();
					// Bytes 0 and 1 form a little-endian 16-bit value, which is halved and trimmed
					// to its first two decimal digits. For example, {0x58, 0x02} gives 0x0258 =
					// 600, then 300, then "30". The early return keeps the version read from
					// advancing count.
					int mValueInt = ((mValue[1] << 8) & 0x0000FF00)
							| (mValue[0] & 0x000000FF);
					version = "" + (mValueInt >> 1);
					version = String.valueOf(Integer.parseInt(
						        version, 10)).substring(0, 2);

					Log.i("xml", "version"+"版本好"+version);
					return;
				}
				// Each step checks the UUID, advances count, sleeps 100 ms and calls
				// discoverServices, so the next pass issues the next read. Step 4 ends the chain
				// instead of rediscovering.
				switch (count) {
				case 1:
					if (characteristic.getUuid().equals(RED_UUID1)) {
						count++;
						// The first byte of fff1 selects the mode: 1 means adding a lock. Any
						// other value broadcasts code 3, and the read sequence still goes on.
						notifyfff1=characteristic.getValue()[0]; //获取是添加还是开锁
						Log.i("xml", "notifyfff1:"+notifyfff1);
						if(notifyfff1!=1){
							Intent intent=new Intent();
			        		intent.setAction("notifyfff1");
			        		intent.putExtra("notifyfff1", 3);
			        		intent.setPackage(getPackageName());
			        		sendBroadcast(intent);
			        		Log.i("xml", "发送广播33");
						}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mBluetoothGatt.discoverServices();
						
					} 
				
					break;
				
				case 2:
					// Here count advances before the UUID check, so a read of another
					// characteristic still moves the step forward, and in that case no new
					// discovery is started.
					count++;
					if (characteristic.getUuid().equals(RED_UUID2)) {
						
						if(characteristic.getValue().length != 0){
							// The key is kept as lowercase hex. In add mode it is broadcast with
							// code 1, the device name and the MAC with colons removed, for example
							// "01:23:45:67:89:AB" becomes "0123456789AB".
							hexString = bytesToHexString(characteristic.getValue());
							 if(notifyfff1==1){ //1 是添加
						        		Intent intent=new Intent();
						        		intent.setAction("notifyfff1");
						        		intent.putExtra("notifyfff1", 1);
						        		intent.setPackage(getPackageName());
						        		intent.putExtra("key", hexString);
						        		intent.putExtra("device_id", deviceID);
										intent.putExtra("mac", mBluetoothDeviceAddress.replaceAll(":", ""));
						        		sendBroadcast(intent);
						        		}
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBluetoothGatt.discoverServices();
						
					} 
		
					break;
					
				case 3:
					count++;
					if (characteristic.getUuid().equals(RED_UUID5)) {
						if(characteristic.getValue().length != 0){
							
							// The bytes are turned into hex and parsed in base 16, so they are
							// read as a big-endian number. A single byte 0x5A gives "5a", which is
							// 90.
							battery=Integer.parseInt(bytesToHexString(characteristic.getValue()),16);
							Log.i("xml", "电量：" + battery);
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBluetoothGatt.discoverServices();

					} 
		
					break;
					
				case 4:
					count++;
					if (characteristic.getUuid().equals(RED_UUID8)) {
						if(characteristic.getValue().length != 0){
							// The device type is kept as the hex text of the raw bytes, not as a
							// number.
							Equipmenttype=bytesToHexString(characteristic.getValue());
							Log.i("xml", "设备类型：" + Equipmenttype);
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Resetting count to 1 lets the next connection's discovery start again
						// from fff1. Only add mode sends the full result broadcast.
						randomKey=0;
						count=1;
						 if(notifyfff1==1){
								 sendData();
							
							}
						
					} 
		
					break;

				default:
					break;
				}
			}
	

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {

				
				// Every write completion reads back the same characteristic. For the version
				// characteristic, that read is handled by the version branch of
				// onCharacteristicRead.
				mBluetoothGatt.readCharacteristic(characteristic);
				STATE=false;
			}
			
	
		};
	}



	/**
	 * Needs fff6 captured by a finished discovery pass and returns silently without it. It writes
	 * 0x03, saves hexString under LockName in the "value" preferences (commit writes
	 * synchronously), waits in Delay.WriteTimeDelay, shows a toast and closes. The write is queued
	 * before close() releases the connection.
	 */
	public void AddLock(){
		
		BluetoothGattService service = null;
		if (gettcharacteristicsFFF6 != null) {
			service = gettcharacteristicsFFF6.getService();
		}
		if (service == null) { // 还没有发现锁的服务，无从写入
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(RED_UUID6);
		
		
		byte[] writeInfo = new byte[] {0x03};
		Log.i("xml", "ffff6"+characteristic.getUuid()+mBluetoothGatt);
		characteristic.setValue(writeInfo);
		mBluetoothGatt.writeCharacteristic(characteristic);
		
		//存储key
		SharedPreferences sharedPreferences= getSharedPreferences("value", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LockName, hexString);
		editor.commit();
	
		Delay.WriteTimeDelay();
		// The Toast is posted through a Handler created when the service instance was built, which
		// runs on the main thread.
		mhHandler.post(new Runnable() {    
            public void run() {     
                    Toast.makeText(BluetoothServiceAddLock.this, "添加锁成功", Toast.LENGTH_LONG).show(); 
                }    
        });  
		
		close();
	
	}
	Handler mhHandler = new Handler(); 
	  
	/**
	 * Writes each byte as two lowercase hex digits and pads values below 0x10 with a zero, so
	 * {0x0A, 0xFF} gives "0aff". A null or empty array returns null, not "".
	 */
	public static String bytesToHexString(byte[] src) {


		StringBuilder stringBuilder = new StringBuilder();
		String hexString=null;
		if (src != null && src.length > 0) {

			for (int i = 0; i < src.length; i++) {
				int v = src[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			Log.i("xml", "转换值："+stringBuilder.toString());
			 hexString=stringBuilder.toString();
			
		
		}
		return hexString;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}

	/**
	 * Stops any scan. Then, only if a GATT exists, it closes it, tries the cache refresh and
	 * clears state. The refresh comes before ClearData because it needs mBluetoothGatt to be
	 * non-null.
	 */
	public  void close() { // 关闭蓝牙并释放资源
		if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
		mBluetoothAdapter.stopLeScan(mLeScanCallback);

		if (mBluetoothGatt != null) {

			mBluetoothGatt.close();
			Log.i("xml", "关闭服务");
			refreshDeviceCache();
			ClearData();

		}

	}
	

	/**
	 * The hex conversion's result is not stored, so the only lasting effect is that deviceID takes
	 * the value of LockName.
	 */
	public  static void parseData(byte[] data) { // 收到数据时的解析
        
        bytesToHexString(data);
		deviceID=LockName;
		Log.i("xml", "deviceID:"+deviceID);
	}
	
	private boolean show=true;
	/**
	 * Broadcasts code 2 with everything the read sequence gathered: device name, MAC without
	 * colons, battery as a decimal string, version, key and type code.
	 */
	public void sendData(){
		
		Intent intent=new Intent();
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

	/**
	 * Nulling the adapter and manager means the next start command fetches them again through
	 * JudgeBluetooth. The count, version, battery, key, deviceID and type fields are not reset
	 * here.
	 */
	public void ClearData() { //清空数据，等待连接
		mBluetoothManager = null;
		mBluetoothAdapter = null;
		mBluetoothDeviceAddress = null;
		remoteDevice = null;
		mBluetoothGatt = null;
		gettcharacteristicsFFF6 = null;
	 	gettcharacteristicsFFF3 = null;
		gettcharacteristicsFFF2 = null;
		 
		LockName=null;
		token=null;
		encryptToken=null;
		show=true;
	
	}

	/**
	 * Reflectively calls the GATT object's "refresh" method, which is not part of the public
	 * BluetoothGatt API, and returns its result. It returns false when there is no GATT or when
	 * any exception is thrown.
	 */
	public boolean refreshDeviceCache() { // 清除缓存
		if (mBluetoothGatt != null) {
			try {
				Method refreshMethod = mBluetoothGatt.getClass().getMethod(
						"refresh", new Class[0]);
				if (refreshMethod != null) {
					boolean refreshed = ((Boolean) refreshMethod.invoke(
							mBluetoothGatt, new Object[0])).booleanValue();
				
					Log.i("xml", "清理缓存成功！！！！");
					return refreshed;
					
				}

			} catch (Exception e) {
				Log.i("xml", "An exception occured while refreshing device");
			}
		}
		return false;
	}
	

}
