/*
 * Runs one Bluetooth LE unlock attempt each time the service is started, then reports the outcome
 * by broadcast and uploads it to a server. onStartCommand records the start time, scans for up to
 * SCAN_PERIOD ms and connects GATT to an advertised device whose name is in the stored name list.
 * The first service discovery pass reads the fff4 token, and OpenLock encrypts it with the key
 * stored for that lock name and writes it to fff3. It then sets battery so that a second discovery
 * pass reads fff5 and uploads the battery level. The GATT callbacks, background threads and the 10
 * s watchdog in CloseDialog share LockName, mBluetoothGatt and the battery and SendBroadCastLock
 * flags.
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import network.UpdateDeviceBattery;
import network.UploadRecordOpenLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import until.AesEncryption;
import until.ConversionCharacter;
import until.Delay;
import until.GetDeviceName;
import until.JudGmentNetwork;

@SuppressLint("NewApi")
public class BluetoothServiceOpen extends Service {
	/*--------服务数据---------*/
	private static final UUID RED_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID1 = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID2 = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID3 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID4 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * fff3 characteristic under RED_UUID: the write target for the unlock frame, kept in
	 * gettcharacteristicsFFF3 during discovery.
	 */
	private static final UUID RED_UUID5 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	/**
	 * fff4: read on the first discovery pass; its value is the token that OpenLock encrypts.
	 */
	private static final UUID RED_UUID6 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	/**
	 * fff5: read on the second discovery pass; its bytes are the battery level passed on as a hex
	 * string.
	 */
	private static final UUID RED_UUID7 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID8 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID9 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	private static final UUID RED_UUID10 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothDevice remoteDevice;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic gettcharacteristicsFFF6;
	private BluetoothGattCharacteristic gettcharacteristicsFFF3;
	private BluetoothGattCharacteristic gettcharacteristicsFFF5;
	private BluetoothGattCharacteristic gettcharacteristicsFFF2;
	private String LockName;
	private byte[] token;
	private byte[] encryptToken;
	private List<String> listDeviceName;
	private SharedPreferences Preferencestime;
	private Date datetime;
	/**
	 * Seconds from the last onStartCommand to the unlock write; it stays 0.0 until OpenLock runs
	 * and is sent as unlock_speed.
	 */
	private double ztime;//总的时间
	private SharedPreferences.Editor edittime;
	/**
	 * Watchdog flag: true means no outcome yet. OpenLock clears it on success or on a missing key,
	 * and CloseDialog sets it back to true after its check.
	 */
	private boolean SendBroadCastLock=true;
	private Handler mHandler=new Handler();
	int SCAN_PERIOD=8000;
	Handler  mhHandler=new Handler();
	/**
	 * Selects the discovery pass. When false, discovery reads the token and captures fff3. When
	 * true (set by OpenLock), it reads fff5 for the battery.
	 */
	private boolean battery=false;
	BluetoothDevice device2=null;
	List<Map<Integer,BluetoothDevice>> listmap;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		listmap=new ArrayList();
		Preferencestime = getSharedPreferences("usertime", MODE_PRIVATE);
		edittime = Preferencestime.edit();
		datetime = new Date();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("xml", "JubeBluetooth快速版");
		// Start time read back by OpenLock to compute ztime.
		edittime.putLong("time", datetime.getTime());
		edittime.commit();
		// The result is ignored. If no adapter is found, mBluetoothAdapter stays null and
		// scanLeDevice silently skips scanning, so only the watchdog reports failure.
		JudgeBluetooth();
		listDeviceName= GetDeviceName.Obtaindata(this);
		scanLeDevice(true);
		// Broadcast 1 tells listeners an attempt has started; CloseDialog then arms the 10 s
		// timeout.
		SendBroadCast(1);
		CloseDialog();
		return super.onStartCommand(intent, flags, startId);
	}
	/****************************************** 蓝牙部分 *******************************************/
	//判断是否具有ble功能
	@TargetApi(18)
	private boolean JudgeBluetooth() {
		mBluetoothManager =   (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
			return false;
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
			return false;
		// enable() only requests the switch and returns before the adapter is on.
		if (!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
		return true;
	}
	//扫描BLE设备，SCAN_PERIOD后停止扫描
	@TargetApi(18)
	private void scanLeDevice(boolean enable) {
		if(enable){
			// The stop is posted before the scan starts, so every scan started here ends after
			// SCAN_PERIOD even when nothing matches.
			mHandler.postDelayed(new Runnable(){
				@TargetApi(18)
				@Override
				public void run() {
					if(mLeScanCallback!=null&&mBluetoothAdapter!=null)
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}}, SCAN_PERIOD);
			if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		}else{
			if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback(){
		@SuppressLint("UseSparseArrays") @Override
		public void onLeScan(BluetoothDevice Device, int rssi, byte[] scanRecord) {
			String stname=null;
			try {
				// getName() can return null; the resulting exception is caught, stname stays null
				// and the device is ignored.
				stname=Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml","异常");
			}
			if(stname!=null){
				// Names of 6 characters or fewer are skipped, and only an exact match against the
				// stored list leads to a connection.
				if(stname.length()>6){
					if(rssi>-150){
						if(listDeviceName.contains(stname)){
							mBluetoothDeviceAddress=Device.getAddress();
							remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
							// Any earlier connection is closed first, so a later match in the same
							// scan replaces the earlier one.
							if(mBluetoothGatt!=null)
								mBluetoothGatt.close();
							mBluetoothGatt = remoteDevice.connectGatt(BluetoothServiceOpen.this,false,mBluetoothGattCallback);
							Log.i("xml","搜索到的设备............"+stname);
							Delay.TimeDelay();
							LockName=Device.getName();
							// If the model string contains that marker, the scan keeps running
							// until the SCAN_PERIOD stop, so another advertisement can start a new
							// connection. On other models the scan stops at the first match.
							if(Build.MODEL.contains("HUAWEI")){ Log.i("xml",Device.getName()+"rssi是华为手机");}else{ 
							if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
								mBluetoothAdapter.stopLeScan(mLeScanCallback); }
						}
					}
				}
			}
		}
	};
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback(){
		/********state表示连接状态*******/
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			// Discovery starts only on a successful connect. A disconnect reported with
			// GATT_SUCCESS lands in this branch and does nothing; only a failed status with
			// STATE_DISCONNECTED triggers a reconnect.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					boolean discoverServices = mBluetoothGatt.discoverServices();
					if(discoverServices){
						Log.i("xml", "discoverServices已经开始了");
					}else{
						Log.i("xml","discoverServices没有开始");
						mBluetoothGatt.connect();
					}
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i("xml","蓝牙断开连接..........");
				mBluetoothGatt.connect();
			}
		}
		/********onServicesDiscovered表示处理服务数据*******/
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i("xml", "连接成功，开访问蓝牙，交换数据");
			List<BluetoothGattCharacteristic> characteristics=null;
			if(status == mBluetoothGatt.GATT_SUCCESS){
				List<BluetoothGattService> SupportedGattServices = gatt.getServices();
				for (BluetoothGattService GattService : SupportedGattServices) {
					if(RED_UUID.equals(GattService.getUuid())){
						characteristics=GattService.getCharacteristics();
						for(final BluetoothGattCharacteristic GattCharacteristic:characteristics){
							// Each pass issues a single read: fff4 on the first pass and fff5 on
							// the second.
							if(GattCharacteristic.getUuid().equals(RED_UUID7) && battery){
								mBluetoothGatt.readCharacteristic(GattCharacteristic);
							}
							if(GattCharacteristic.getUuid().equals(RED_UUID6) && !battery){
								mBluetoothGatt.readCharacteristic(GattCharacteristic);
							}
							if(GattCharacteristic.getUuid().equals(RED_UUID5) && !battery) {
								gettcharacteristicsFFF3=GattCharacteristic;
							}
						}
					}
				}
			}
		}
		/********读取由数据*********/
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			// Token read completed: the unlock runs on the GATT callback thread.
			if(characteristic.getUuid().equals(RED_UUID6) && !battery){	
				token=characteristic.getValue();
				Log.i("xml","读取token："+token);
				OpenLock();
			}
			// Battery read completed: upload it, then end the attempt. SendBroadCast(2) calls
			// close() again.
			if(characteristic.getUuid().equals(RED_UUID7) && battery){
				byte[] value=characteristic.getValue();
				String toHexString = ConversionCharacter.bytesToHexString(value);
				Log.i("xml", "电量是："+toHexString);
				UploadPower(toHexString);
				close();
				SendBroadCast(2);
			}
		}
	};
	/**
	 * Needs token and gettcharacteristicsFFF3 from the first pass. The key is stored in the
	 * "value" preferences under the advertised lock name.
	 */
	public void OpenLock(){
		SharedPreferences Preferencesvalue= getSharedPreferences("value", MODE_PRIVATE);
		String keyvalue=Preferencesvalue.getString(LockName, "");
		Log.i("xml", "key"+keyvalue.length());
		// No key for this lock: the attempt fails at once, and the watchdog is disarmed so it does
		// not report a second timeout.
		if(keyvalue.length()==0){
			SendBroadCast(3);
			SendBroadCastLock=false;
			return;
		}
		Log.i("xml", "开锁次数token"+token);
		encryptToken = AesEncryption.encrypt(token,keyvalue);
		// Frame of 17 bytes: byte 0 is 1 and bytes 1 to 16 carry the encrypted token, zero-padded.
		// An encrypted token longer than 16 bytes throws ArrayIndexOutOfBoundsException in the
		// copy below.
		byte[] data0={(byte)1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		for(int i=0;i<encryptToken.length;i++)
			data0[i+1]=encryptToken[i];
		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		// Cleared so that a later call cannot write the same characteristic again without a new
		// discovery.
		gettcharacteristicsFFF3=null;
		long time2=new Date().getTime();
		long long1 = Preferencestime.getLong("time",0);
		// Example: start stored at 1000000 ms and now 1002350 ms gives (2350)/1000.0 = 2.35 s.
		ztime=(time2-long1)/1000.0;
		Log.i("xml", "总的开锁时间："+ztime);
		Delay.WriteTimeDelay();
		// The next discovery pass switches to the battery read, and the watchdog will not report
		// failure.
		battery=true;
		SendBroadCastLock=false;
		SharedPreferences Preferences = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor edit = Preferences.edit();
		Date dt=new Date();
		edit.putLong("time", dt.getTime());
		edit.commit();
		mhHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BluetoothServiceOpen.this, "开锁成功", Toast.LENGTH_LONG).show();
			}
		});
		NetWork(true);
		// Rediscovery starts the battery pass. Broadcast 2 fires 600 ms later and closes GATT, so
		// a battery read not finished by then is not received. Without network, or for names
		// containing "Slock", the attempt ends at once.
		if(JudGmentNetwork.isNetworkAvailable(this)&&!LockName.contains("Slock")){
			mBluetoothGatt.discoverServices();
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SendBroadCast(2);
				}
			}.start();
		}else{
			SendBroadCast(2);
		}
	}
	protected void UploadPower(String toHexString) {
		// Hex to int, e.g. "5a" gives 90 and "0164" gives 356. An empty string or a value above
		// 7fffffff throws NumberFormatException.
		int Power = Integer.parseInt(toHexString, 16);
		Log.i("xml", "电量是："+Power);
		SharedPreferences Preferences = getSharedPreferences("user", MODE_PRIVATE);
		String username = Preferences.getString("username", "");
		String password = Preferences.getString("password", "");
		SharedPreferences.Editor edit = Preferences.edit();
		Date dt=new Date();
		edit.putLong("time", dt.getTime());
		edit.commit();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("device_id", LockName));
		list.add(new BasicNameValuePair("device_battery", String.valueOf(Power)));
		// Runs off the GATT callback thread; the server reply is only logged.
		new Thread(){
			public void run() {
				String doPost = UpdateDeviceBattery.doPost(list, "https://www.lockserver.example/update_device_battery");
				Log.i("xml", "上传电量返回的值："+doPost);
			};
		}.start();
	}
	/**
	 * Status codes: 1 means started, 2 means finished, 3 means failed. Codes 2 and 3 close GATT
	 * before broadcasting, and 3 also uploads a failure record once a lock name is known. Any
	 * other value is broadcast with no extra.
	 */
	public  void SendBroadCast(int status){
		Intent intent=new Intent();
		intent.setAction("OpenLock");
		if(status==1){
			intent.putExtra("OpenLock", 1);
		}else if(status==2){
			close();
			intent.putExtra("OpenLock", 2);
		}else if(status==3){
			close();
			intent.putExtra("OpenLock", 3);
			if(LockName!=null){
					NetWork(false);
			}
		}
		sendBroadcast(intent);
	}
	/**
	 * After 10 s, an attempt that never reached OpenLock is reported as failed, with a toast that
	 * depends on whether a lock was found at all.
	 */
	public void CloseDialog(){
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(SendBroadCastLock){
					SendBroadCast(3);
					if(LockName!=null){
						NetWork(false);
						// Toasts must run on the thread that owns mhHandler, the one that created
						// the service, not on this worker thread.
						mhHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BluetoothServiceOpen.this, "开锁失败，请把手机靠近锁重新开锁！！", Toast.LENGTH_LONG).show();
							}
						});
					}else{
						mhHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BluetoothServiceOpen.this, "没有找到要开启的设备，请将手机靠近门锁开再点击开启！！", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				// Reset in every case, so the watchdog of the next onStartCommand starts armed.
				SendBroadCastLock=true;
			}
		}.start();
	}
	public void close() {
		if(mBluetoothGatt!=null){
			// disconnect() comes before close(), and any scan still running is stopped, since the
			// vendor-marker path may leave it on.
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			 if(mBluetoothAdapter!=null&&mLeScanCallback!=null)
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	/**
	 * Builds the unlock record. event_type is 1 for success and 2 for failure; date is epoch
	 * milliseconds; the event text is the nickname plus the GetLockName result. It is posted only
	 * when the network is available, otherwise only a toast is shown.
	 */
	public void NetWork(boolean openType){
		String nickName=GetNickName();
		String namelock=GetLockName();
		Date dt=new Date();
		Long time=dt.getTime();	
		SharedPreferences Preferences = getSharedPreferences("user", MODE_PRIVATE);
		String username = Preferences.getString("username", "");
		String password = Preferences.getString("password", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("device_id", LockName));
		list.add(new BasicNameValuePair("date", String.valueOf(time)));
		list.add(new BasicNameValuePair("unlock_speed", String.valueOf(ztime)));
		if(openType){
			list.add(new BasicNameValuePair("event", nickName+"开"+namelock+"成功"));
			list.add(new BasicNameValuePair("event_type", "1"));
		}else{
			list.add(new BasicNameValuePair("event", nickName+"开"+namelock+"失败"));
			list.add(new BasicNameValuePair("event_type", "2"));
		}
		if(JudGmentNetwork.isNetworkAvailable(BluetoothServiceOpen.this)){
			new Thread(){
				public void run() {
					
					String doPost = UploadRecordOpenLock.doPost(list, "https://www.lockserver.example/push_record");
					Log.i("xml", "上传开锁记录返回："+doPost);
					if(doPost!=null){
						try {
							JSONObject jsonObject = new JSONObject(doPost);
							int status=jsonObject.getInt("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Log.i("xml", "doPost::"+doPost);
				};
			}.start();
		}else{
			  mhHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BluetoothServiceOpen.this, "网络不可用,上传开锁记录失败!!!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	public String GetNickName() {
		SharedPreferences Preferences = getSharedPreferences("user", MODE_PRIVATE);
		String username = Preferences.getString("username", "");
		// The nickname is stored under a key equal to the username.
		String nickName = Preferences.getString(username, "");
		return nickName;
	}
	/**
	 * Probes keys built as LockName plus an index, e.g. LockName "ABCDEFG" tries "ABCDEFG0",
	 * "ABCDEFG1", and so on. It returns the first non-empty value, or "" when none is found within
	 * the file's entry count.
	 */
	public String GetLockName(){
		String LockName1;
		SharedPreferences Preferences1=getSharedPreferences("value", MODE_PRIVATE);
		int i=0;
		//名字存在映射序号下，每个映射在文件里至少占一项，所以序号不会到文件的项数
		while(i<Preferences1.getAll().size()){
			LockName1=Preferences1.getString(LockName+i, "");
			if(LockName1.equals("")){
				i++;
			}else{
				return LockName1;
			}
		}
		return "";
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Order matters: refreshDeviceCache needs mBluetoothGatt, which ClearData sets to null
		// afterwards.
		close();
		Log.i("xml","关闭服务");
		refreshDeviceCache();
		ClearData();
	}
	public void ClearData(){
		mBluetoothManager=null;
		mBluetoothAdapter=null;
		mBluetoothDeviceAddress=null;
		remoteDevice=null;
		mBluetoothGatt=null;
		gettcharacteristicsFFF6=null;
		gettcharacteristicsFFF3=null;
		gettcharacteristicsFFF2=null;
		LockName=null;
		token=null;
		encryptToken=null;
	}
	public boolean refreshDeviceCache() { 
		if (mBluetoothGatt != null) 
		{ 
			try { 
				// Calls the non-public refresh method of BluetoothGatt through reflection.
				// getMethod throws instead of returning null, so a missing method ends in the
				// catch and the result is false.
				Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh", new Class[0]); 
				if (refreshMethod != null) 
				{ boolean refreshed = ((Boolean) refreshMethod.invoke(mBluetoothGatt, new Object[0])).booleanValue(); 
				Log.i("xml","清理缓存成功！！！！");
				return refreshed; 
				} 
			} 
			catch (Exception e) 
			{ 
				Log.i("xml", "An exception occured while refreshing device"); 
			} 
		} 
		// Also false when there is no GATT object.
		return false; 
	}
}
