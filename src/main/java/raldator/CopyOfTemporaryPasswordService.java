/*
 * Runs as a started Android service that finds one BLE lock by its advertised name, connects to it
 * and copies the lock's stored temporary passwords into SharedPreferences. onStartCommand turns
 * Bluetooth on and scans, and onLeScan connects when a device name equals the device_id extra.
 * onServicesDiscovered then picks the characteristics and starts a chain of GATT callbacks. For
 * most equipment types the FFF4 token is read, AES-encrypted with a key saved under the lock name
 * and written to FFF3, while types "111" and "101" skip that step. An empty write to FF25 then
 * leads to reading a count from FF27 and that many values from FF26, after which the values are
 * saved and a "pwd" broadcast is sent. The callbacks share progress through fields such as
 * setboolean, bool, count and list rather than through parameters.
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
public class CopyOfTemporaryPasswordService extends Service {
	

	/**
	 * Returns null, so clients can only start this service with an Intent, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private Map<String, Integer> map0;
	private BluetoothDevice remoteDevice;
	private boolean SendBroadCastLock = true;
	private int mConnectionState = STATE_DISCONNECTED;
    private int randomKey = 0; 
    private List<String> listDeviceName;
    private BluetoothGattServer gattService;
    private String hexString;
    private Handler mHandler = new Handler();
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    /**
     * The value 2 equals BluetoothProfile.STATE_CONNECTED, which is what onConnectionStateChange
     * compares newState with.
     */
    private static final int STATE_CONNECTED = 2;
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
    private BluetoothGattCharacteristic gettcharacteristicsFFF3,gettcharacteristicsFF23,gettcharacteristicsFF21,
    gettcharacteristicsFF25,gettcharacteristicsFFF4,gettcharacteristicsFF27,gettcharacteristicsFF26;
    private String Equipmenttype;
    private final static int DISCOUNT = 3;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Scan window in milliseconds: a scan started by scanLeDevice is stopped 60000 ms (one minute)
     * later by a delayed handler task.
     */
    private int SCAN_PERIOD = 60000;
    private String device_id;
    private int notifyfff1 = 0;
    private boolean judgeBluetooth;
    private String mBluetoothDeviceAddress;
    /**
     * Raw value read from FFF4; SetUpWrite encrypts it and sends it to FFF3.
     */
    private byte[] token;
    private byte[] encryptToken;
    private byte[] password;
    private int pwdnum = -1;
    /**
     * Number of passwords the lock reports, taken from the first byte of FF27; because that byte
     * is signed, values above 0x7F arrive negative.
     */
    private int count =0;
    private int SwitchNum;
	private String LockName;
	/**
	 * Collects one hex string per FF26 read; it is created in JudgeBluetooth, so JudgeBluetooth
	 * must run before any FF26 value arrives.
	 */
	private List<String> list;
	Handler mhHandler = new Handler();
	int delete = -1;
	/**
	 * Set by WritePwd; once true, every write callback triggers a read of FF27.
	 */
	boolean bool = false;
	boolean bool2 = false;
	/**
	 * Gates which service onServicesDiscovered handles: while true only FFF0 is used, and once
	 * false only FF20 is used. It turns false when FFF3 and FFF4 are found, when the equipment
	 * type is "111" or "101", or when the token is read.
	 */
	private boolean setboolean=true;
	/**
	 * Last frame built by SetUpWrite: a 0x02 command byte followed by the encrypted token.
	 */
	byte[] data0;
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	listDeviceName = GetDeviceName.Obtaindata(this);
    	int value = 0;
    	try {
			device_id = intent.getStringExtra("device_id");
			Equipmenttype = intent.getStringExtra("Equipmenttype");
			value = intent.getIntExtra("value", 0);
			Log.i("xml", "服务开始"+device_id+"::"+value);
			// The scan starts only for value 0 with a device_id present. Any exception from the
			// extras is swallowed, and value stays 0.
			if (value==0 && device_id != null) {
				Log.i("xml","JubeBluetooth");
				// The boolean result is ignored; scanLeDevice itself handles an adapter that is
				// not on yet.
				JudgeBluetooth();
				scanLeDevice(true);
			}    		
    	} catch (Exception e) {
		}
    	
    	if (value==1) {
    		String LockName = intent.getStringExtra("name");
    		String password = intent.getStringExtra("pwd");
		}
        return super.onStartCommand(intent, flags, startId);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean JudgeBluetooth() {
		list = new ArrayList<String>();
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		} else if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		return true;
	}

    /**
     * Called for every advertisement seen during the scan; only a device whose name equals
     * device_id is connected to.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice Device, int rssi, byte[] scanRecord) {
            String stname = null;
           
            // getName() can return null for a device that advertises no name; the catch then
            // leaves stname null, so the name check below fails.
            try {
            	stname = Device.getName().toString();
			} catch (Exception e) {
				Log.i("xml","异常");
			}
            if (device_id == null) {
				mhHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(
								CopyOfTemporaryPasswordService.this,
								"获得设备ID失败请重新点击", Toast.LENGTH_LONG).show();
					}
				});
			}
            if(device_id != null && (stname!=null && stname.equals(device_id))){
                            mBluetoothDeviceAddress = Device.getAddress();
                            remoteDevice = mBluetoothAdapter
        					.getRemoteDevice(mBluetoothDeviceAddress);// 初始化指定设备的物理地址         
                            // Because close() runs here, a repeated match during the same scan
                            // drops the earlier GATT connection before a new one is opened.
                            close(); // 先释放上一个连接
                            mBluetoothGatt = remoteDevice.connectGatt(CopyOfTemporaryPasswordService.this, false, mBluetoothGattCallback); // 连接到BLE设备                                     
                            Delay.TimeDelay();
                            LockName = Device.getName();
                            // On models whose name contains "HUAWEI" the scan is not stopped here.
                            // It keeps running until the SCAN_PERIOD task stops it, so the same
                            // lock can match again and be reconnected.
                            if (Build.MODEL.contains("HUAWEI")) {//华为手机
                            	Log.i("xml",Device.getName()+"rssi是华为手机");
                            } else if((mBluetoothAdapter != null) && (mLeScanCallback != null)){
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            }
                            Log.i("xml",Device.getName()+"rssi"+rssi+Build.MODEL);
                        }
                       
                    } 	            
        };
   
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // enable() 是异步的：蓝牙还没打开时，等它打开后再扫描
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mWaitBluetoothOn.start();
                return;
            }
            mHandler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mLeScanCallback != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Started by scanLeDevice while the adapter is off and stopped in onDestroy.
     */
    private final WaitBluetoothOn mWaitBluetoothOn = new WaitBluetoothOn(this, new Runnable() { // 蓝牙打开后开始扫描
    	public void run() {
    		scanLeDevice(true);
    	}
    });
    
   
    /**
     * Drives the GATT exchange: each callback queues the next request, so the steps run one after
     * another: connect, discover, read token, write, read count, read passwords.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is requested only after a successful change to connected;
            // disconnects and failures are not handled here.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == STATE_CONNECTED) {
                mBluetoothGatt.discoverServices(); //如果连接成功，就去找服务
                Log.i("xml","连接成功，并停止扫描，并且调用服务");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {                            
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Services are visited in the order the stack reports them. For types other than
                // "111" and "101", FFF0 must come before FF20, because FF20 is examined only after
                // setboolean has become false.
                List<BluetoothGattService> GattServices = gatt.getServices();
                for (BluetoothGattService GattService : GattServices) {
                	Log.i("xml","设备类型："+Equipmenttype);
                	if (Equipmenttype.equals("111") || Equipmenttype.equals("101")) {
						setboolean = false;
					}else if (RED_UUID0.equals(GattService.getUuid()) && setboolean) {
                    	gettcharacteristicsFFF3 = GattService.getCharacteristic(RED_UUID3);
                    	gettcharacteristicsFFF4 = GattService.getCharacteristic(RED_UUID4);
                    	Log.i("xml", "zhixin获取特征值完成");
                    }
                    if (gettcharacteristicsFFF3 != null && gettcharacteristicsFFF4 != null) {
                    	setboolean =false;
					}
                    if (RED_UUID20.equals(GattService.getUuid()) && !setboolean) {
                    	 List<BluetoothGattCharacteristic> GattCharacteristics = GattService.getCharacteristics();
                    	 for (BluetoothGattCharacteristic GattCharacteristic : GattCharacteristics) {
                    	if (GattCharacteristic.getUuid().equals(RED_UUID25)) {
                        	gettcharacteristicsFF25 = GattCharacteristic;                   		
						}
                    	if (GattCharacteristic.getUuid().equals(RED_UUID27)) {
                    		gettcharacteristicsFF27 = GattCharacteristic;                    		
                    	}
                    	if (GattCharacteristic.getUuid().equals(RED_UUID26)) {
                    		gettcharacteristicsFF26 = GattCharacteristic;
                    	}
                    	// Because this check sits inside the characteristic loop, the follow-up
                    	// action starts as soon as the last of FF25, FF26 and FF27 has been found.
                    	if (gettcharacteristicsFF27 != null && gettcharacteristicsFF26 != null && gettcharacteristicsFF25 != null) {
                    		if (Equipmenttype.equals("111") || Equipmenttype.equals("101")) {
                    			WritePwd();
                    		}else {
                    			Log.i("xml", "获取特征值完成"+String.valueOf(gettcharacteristicsFFF4));
                    			// For the other types this read fetches the token, whose value
                    			// arrives in onCharacteristicRead.
                    			mBluetoothGatt.readCharacteristic(gettcharacteristicsFFF4);
							}
                    		
                    	}
                    }
                    }
                }
            }
        }
        

		@Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("xml","进入读取值");
            if (Equipmenttype.equals("111") || Equipmenttype.equals("101")) {
            	
			}else {
				if (characteristic.getUuid().equals(RED_UUID4)) {
					token = characteristic.getValue();
					setboolean = false;
					Log.i("xml", "获得token"+token);
					if (token != null) {
						SetUpWrite();
					}
				}
			}
            
            
            if (characteristic.getUuid().equals(RED_UUID27)) {
				
            	Log.i("xml", "读取个数完成：");
            	password = characteristic.getValue();
            	// Example: an FF27 value starting with 0x03 sets count to 3, so three FF26 values
            	// are collected before anything is saved.
            	count = password[0];
            	try
            	{
            		// Sleeps 50 ms on the callback thread before queuing the FF26 read.
            		Thread.sleep(50);
            	} catch (InterruptedException e)
            	{
            		e.printStackTrace();
            	}
            	mBluetoothGatt.readCharacteristic(gettcharacteristicsFF26);
			}
            if (characteristic.getUuid().equals(RED_UUID26)) {
            	password = characteristic.getValue();            	
            	if (password != null && password.length > 0) {
            		StringBuilder stringBuilder = new StringBuilder(
            				password.length);
            		for (byte byteChar : password)
            			stringBuilder.append(String.format("%01X", byteChar));
            		String mAsciiValue = stringBuilder.toString();
            		list.add(mAsciiValue);
            		Log.i("xml", "密码是：");
            		// Saving happens only when the list size equals count exactly.
            		if (count == list.size()) {
            			SharedPreferences sp = getSharedPreferences("TemporaryPassword", MODE_PRIVATE);
            			SharedPreferences.Editor edit = sp.edit();
            			// clear() removes every entry in the TemporaryPassword file, so only the
            			// passwords of the latest lock remain stored there.
            			edit.clear();
            			edit.commit();
            			// Key layout: the count is stored under device_id, and each password under
            			// device_id followed by its index. For device "L1" with count 2, the keys
            			// are "L1", "L10" and "L11".
            			edit.putInt(device_id, count);
            			edit.commit();
            			for (int i = 0; i < count; i++) {
            				edit.putString(device_id+i, list.get(i));
            				edit.commit();
            			}
            			Intent intent = new Intent();
            			// The "pwd" broadcast carries no extras; receivers read the values back
            			// from the TemporaryPassword preferences.
            			intent.setAction("pwd");
            			sendBroadcast(intent);
					}
            	}
        		try
            	{
            		Thread.sleep(50);
            	} catch (InterruptedException e)
            	{
            		e.printStackTrace();
            	}
        		// The next FF26 read is queued while the last one held data and fewer than count
        		// passwords are collected.
        		if (password != null && password.length > 0 && count != list.size()) {
        			mBluetoothGatt.readCharacteristic(gettcharacteristicsFF26);
        		}
        		Log.i("xml", "读取密码完成");
			}
    	};

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	Log.i("xml","进入写入回调"+bool);
        	if (bool) {
        		Log.i("xml","写入值0完成"+String.valueOf(gettcharacteristicsFF27));
        		mBluetoothGatt.readCharacteristic(gettcharacteristicsFF27);
			}
        	
        	if (data0 != null && data0.equals(characteristic.getValue())) {
        		Log.i("xml","进入设置状态");
        		WritePwd();
			}
            super.onCharacteristicWrite(gatt, characteristic, status);
        }   
    };
    
    /**
     * Builds the authentication frame: the token is AES-encrypted with the key stored under
     * LockName in the "value" preferences, prefixed with 0x02 and written to FFF3. data0 has 17
     * bytes, so an encrypted token longer than 16 bytes throws ArrayIndexOutOfBoundsException, and
     * a shorter one leaves trailing zero bytes.
     */
    protected void SetUpWrite() {
		SharedPreferences sp = getSharedPreferences("value", MODE_PRIVATE);
		String key = sp.getString(LockName, "");
    	Log.i("xml", "token"+token);
		byte[] encryptToken = AesEncryption.encrypt(token, key);
		Log.i("xml","encryptToken："+encryptToken);
		data0 = new byte[17];
		data0[0] = 0x02;
		for (int i = 0; i < encryptToken.length; i++)
		{
			data0[i+1] = encryptToken[i];
		}
		Log.i("xml","data0："+data0+gettcharacteristicsFF27+gettcharacteristicsFF26);
		gettcharacteristicsFFF3.setValue(data0);
		mBluetoothGatt.writeCharacteristic(gettcharacteristicsFFF3);
		Delay.WriteTimeDelay();
		Log.i("xml","进去设置状态");
		bool2 = true;
	}
	
    /**
     * Writes a zero-length value to FF25 and sets bool, so the resulting write callback moves on
     * to reading FF27. FF25 is looked up again through its own service, which gives the
     * characteristic onServicesDiscovered stored.
     */
    public void WritePwd() {
		BluetoothGattService service = gettcharacteristicsFF25.getService();
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(RED_UUID25);
		byte[] by = new byte[0];
		characteristic.setValue(by);
		mBluetoothGatt.writeCharacteristic(characteristic);
		Log.i("xml","这是写入"+SwitchNum);
		bool = true;
	}
    
    /**
     * disconnect() followed by close() releases the GATT client; mBluetoothGatt keeps referring to
     * the closed object until the next connectGatt replaces it.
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
        close();
        mWaitBluetoothOn.stop();
        Log.i("xml","服务已关闭");
    }

	
}
