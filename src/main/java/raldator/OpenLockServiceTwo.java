/*
 * Opens a registered Bluetooth LE lock when the service is started. onStartCommand loads the
 * allowed device names and starts a scan. The GATT callbacks then chain connect, service discovery
 * and a token read, and writeOpenLock sends the encrypted token back. Progress goes out as
 * "OpenLock" broadcasts with codes 1 to 3, plus toasts. SendBroadCastLock is shared between the
 * GATT callback threads and the 15 second CloseDialog thread, which decides whether to report
 * failure.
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

import java.util.Date;
import java.util.List;
import java.util.UUID;

import until.AesEncryption;
import until.Delay;
import until.GetDeviceName;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OpenLockServiceTwo extends Service {
    /**
     * Of these UUIDs, the shown methods look up only RED_UUID0 (the service), RED_UUID3 (the
     * characteristic written) and RED_UUID4 (the characteristic read).
     */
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
    /**
     * Created while the service is constructed on the main thread, so Runnables posted from GATT
     * or worker threads show their toasts on the main looper.
     */
    Handler mHandler = new Handler();
    /**
     * Milliseconds passed to postDelayed, so the scan is stopped 8 s after it starts.
     */
    int SCAN_PERIOD = 8000;
    /**
     * Set once in onCreate, so each onStartCommand of the same service instance stores that same
     * creation time under "time".
     */
    private Date datetime;
    private long ztime;
    /**
     * Filled in onStartCommand before scanLeDevice, because onLeScan calls contains on it and
     * would fail if it were still null.
     */
    private List<String> listDeviceName;
    private boolean reade = true;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private String mBluetoothDeviceAddress;

    private BluetoothGatt mBluetoothGatt;
    /**
     * characteristic3 is the write target and characteristic4 the token source. Both are set in
     * onServicesDiscovered, so readtoken and writeOpenLock may only run after discovery.
     */
    private BluetoothGattCharacteristic characteristic3;
    private BluetoothGattCharacteristic characteristic4;
    private BluetoothDevice remoteDevice;
    /**
     * true means no success is recorded yet. It is read by the CloseDialog thread and written from
     * GATT callbacks and from writeOpenLock.
     */
    private boolean SendBroadCastLock = true;

    /**
     * Advertised name of the last matched device. It is the key into the "value" preferences, and
     * it stays null until a match, which CloseDialog uses to pick its toast.
     */
    private String LockName;
    private byte[] encryptToken;

    /**
     * The "usertime" file, holding "time" (written at start) and "time2" (written after the token
     * write).
     */
    private SharedPreferences Preferencestime;
    private SharedPreferences.Editor edittime;


    @SuppressLint("UseValueOf")
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @SuppressLint("UseSparseArrays")
        @Override
        public void onLeScan(BluetoothDevice Device, int rssi,
                             byte[] scanRecord) {
            // Stays null when getName returns null, because toString then throws and the catch
            // swallows it, so such devices are skipped.
            String stname = null;
            try {
                stname = Device.getName().toString();
            } catch (Exception e) {
                Log.i("xml", "异常");
            }

            // 搜索到已注册的门锁就连接
            if (stname != null) {
                // A device must pass three filters: a name longer than 6 characters, an RSSI above
                // -150 dBm, and a place in listDeviceName. For example, a registered 8-character
                // name heard at -90 dBm connects.
                if (stname.length() > 6) {
                    if (rssi > -150) {
                        if (listDeviceName.contains(stname)) {
                            mBluetoothDeviceAddress = Device.getAddress();
                            remoteDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
                            // Closing the previous GATT first keeps one connection object, since a
                            // repeated match replaces mBluetoothGatt.
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.close();
                            }
                            mBluetoothGatt = remoteDevice.connectGatt(OpenLockServiceTwo.this, false, mBluetoothGattCallback);
                            Delay.TimeDelay();
                            LockName = Device.getName();

                            // On HUAWEI models the scan is not stopped here. It runs until
                            // onConnectionStateChange reports a connection or the 8 second timer
                            // ends, and each further matching advertisement closes the pending
                            // mBluetoothGatt and calls connectGatt again.
                            if (Build.MODEL.contains("HUAWEI")) {

                                Log.i("xml", Device.getName() + "rssi是华为手机");

                            } else {

                                // On all other models the scan stops at the first match, so only
                                // one connectGatt is issued per start.
                                if (mBluetoothAdapter != null && mLeScanCallback != null) {

                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                }

                            }

                            Log.i("xml", Device.getName() + "rssi" + rssi);
                        }
                    }
                }

            }
        }
    };

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Discovery starts only for a successful transition to connected. Disconnects and
            // failed connects are ignored, with no retry, so the CloseDialog timer reports
            // failure.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("xml", "进入发现服务");
                mBluetoothGatt.discoverServices();
                Log.i("xml", "进入发现服务11111");
                // Stopping the scan here also ends the scan that was left running in the
                // model-specific branch of onLeScan.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            // Takes the first RED_UUID0 service that has both characteristics. If none has them,
            // no read is issued and the flow ends there.
            for (BluetoothGattService bluetoothGattService : services) {
                if (RED_UUID0.equals(bluetoothGattService.getUuid())) {
                    characteristic4 = bluetoothGattService.getCharacteristic(RED_UUID4);
                    characteristic3 = bluetoothGattService.getCharacteristic(RED_UUID3);
                    if (characteristic4 != null && characteristic3 != null) {
                        Log.i("xml", "进入回调1");
                        readtoken();
                        break;
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i("xml", "读取token");
            // status is not checked, so the characteristic's current value is passed on even after
            // a failed read.
            if (characteristic.getUuid().equals(RED_UUID4)) {

                byte[] value = characteristic.getValue();
                Log.i("xml", "读取token" + value);
                writeOpenLock(value);
            }

        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A failed write sets the flag again, so CloseDialog shows its failure toast. Clearing
            // the flag after a successful one stops that toast.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                SendBroadCastLock = true;
                return;
            }
            SendBroadCastLock = false;

            // GATT callbacks run off the main thread, so the toast is posted through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OpenLockServiceTwo.this, "开锁成功！", Toast.LENGTH_LONG).show();
                }
            });
            // Code 2 is the only broadcast that carries LockName.
            SendBroadCast(2);

        }


    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Preferencestime = getSharedPreferences("usertime",
                MODE_PRIVATE);
        edittime = Preferencestime.edit();
        datetime = new Date();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // JudgeBluetooth runs twice, once inside the log call. It must run before scanLeDevice
        // because the scan needs mBluetoothAdapter.
        Log.i("xml", "JubeBluetooth稳定版" + JudgeBluetooth());
        // Stores the creation-time datetime, not the current time, and commit writes it
        // synchronously.
        edittime.putLong("time", datetime.getTime());
        edittime.commit();

        JudgeBluetooth();

        listDeviceName = GetDeviceName.Obtaindata(this);
        // The order is scan first, then broadcast 1, then the 15 s watchdog, which outlasts the 8
        // s scan window.
        scanLeDevice(true);
        //自定义广播
        SendBroadCast(1);
        CloseDialog();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns false when there is no BluetoothManager or adapter. enable() only requests power-on
     * and returns at once, so the adapter may still be off when the scan starts.
     */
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

        }
        return true;

    }

    //扫描
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanLeDevice(final boolean enable) {
        Log.i("xml", "扫描");

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {

                    if (mLeScanCallback != null && mBluetoothAdapter != null) {

                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    }
                }
            }, SCAN_PERIOD);
            // With a null adapter no scan runs, LockName stays null, and CloseDialog later shows
            // the "device not found" toast.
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
     * Runs on the GATT callback thread. The AES key is the "value" preference string stored under
     * LockName, and it is "" when missing.
     */
    public void writeOpenLock(byte[] value) {

        SharedPreferences sharedPreferences = getSharedPreferences("value",
                Context.MODE_PRIVATE);
        String key = sharedPreferences.getString(LockName, "");
        encryptToken = AesEncryption.encrypt(value, key);
        byte[] data0 = new byte[17];
        // The encrypted token must fit after the command byte, so 1 to 16 bytes. A null or longer
        // result returns without writing and leaves SendBroadCastLock untouched for the watchdog.
        if (encryptToken == null || encryptToken.length > data0.length - 1) {
            Log.i("xml", "token长度无效");
            return;
        }
        // The frame is 0x01 followed by the token, with unused bytes left zero. For example, an
        // 8-byte result fills bytes 1 to 8 and leaves bytes 9 to 16 at 0.
        data0[0] = 0x01;
        for (int i = 0; i < encryptToken.length; i++) {
            data0[i + 1] = encryptToken[i];
        }
        Log.i("xml", "调用写入" + encryptToken);
        characteristic3.setValue(data0);
        // Only queues the write. The outcome arrives later in onCharacteristicWrite, which may set
        // the flag back to true on failure.
        mBluetoothGatt.writeCharacteristic(characteristic3);
        Date ytime2 = new Date();
        long time2 = ytime2.getTime();
        edittime.putLong("time2", time2);
        edittime.commit();
        Delay.WriteTimeDelay();
        Log.i("xml", "写入值成功");
        // Broadcast 3 and the flag clear happen as soon as the write is queued, before
        // onCharacteristicWrite reports a status.
        SendBroadCast(3);
        SendBroadCastLock = false;

    }

    /**
     * Asynchronous; the token arrives in onCharacteristicRead, which continues to writeOpenLock.
     */
    protected void readtoken() {
        mBluetoothGatt.readCharacteristic(characteristic4);
    }


    /**
     * Looks up lock-name entries stored under LockName plus an index in the "value" file. A null
     * LockName makes the keys "null0", "null1", and so on.
     */
    public String GetLockName() {


        SharedPreferences sharedPreferences = getSharedPreferences("value",
                Context.MODE_PRIVATE);
        String Name = "";
        int i = 0;
        // The loop checks LockName + "0", "1" and so on and returns the first non-empty value; it
        // stops after as many indexes as the file has entries, leaving "" when there is none.
        while (i < sharedPreferences.getAll().size()) {
            String key = sharedPreferences.getString(LockName + i, "");
            if (!key.equals("")) {
                Name = key;
                break;
            }
            i++;
        }

        return Name;

    }

    /**
     * Two-step lookup: the stored "username" is itself the key of the nickname. A missing value at
     * either step yields "".
     */
    public String GetNickName() {
        SharedPreferences Preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String username = Preferences.getString("username", "");
        String nickname = Preferences.getString(username, "");

        return nickname;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }


    /**
     * disconnect comes before close, and mBluetoothGatt is nulled so a second call does nothing.
     * The scan is stopped here only if a GATT connection exists.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            if (mBluetoothAdapter != null && mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            }
        }
    }

    /**
     * A detached thread sleeps 15 s, then judges the outcome from SendBroadCastLock. An interrupt
     * is only printed, and the check still runs.
     */
    public void CloseDialog() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                // When nothing succeeded it sends code 3 and a toast: "move closer" if a lock was
                // matched, "device not found" if LockName is still null.
                if (SendBroadCastLock == true) {

                    SendBroadCast(3);

                    if (LockName != null) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OpenLockServiceTwo.this, "开锁失败，请把手机靠近锁重新开锁！！", Toast.LENGTH_LONG).show();
                            }
                        });

                    } else {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OpenLockServiceTwo.this, "没有找到要开启的设备，请将手机靠近门锁开再点击开启！！", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                } else if (SendBroadCastLock == false) {
                    // Resets the flag after a success, so the watchdog of the next start begins
                    // from the "not yet succeeded" state.
                    SendBroadCastLock = true;
                }
            }
        }.start();
    }

    /**
     * Sends an implicit broadcast with action "OpenLock" and an int extra "OpenLock" equal to the
     * code. A code other than 1, 2 or 3 sends the action with no extra.
     */
    public void SendBroadCast(int accomplish) {

        //自定义广播
        Intent intent = new Intent();
        // 过滤器名称
        intent.setAction("OpenLock");
        if (accomplish == 1) {

            intent.putExtra("OpenLock", 1);

        } else if (accomplish == 2) {

            intent.putExtra("OpenLock", 2);
            intent.putExtra("LockName", LockName);

        } else if (accomplish == 3) {
            intent.putExtra("OpenLock", 3);
            if (LockName != null) {
            }

        }
        sendBroadcast(intent);

    }

}
