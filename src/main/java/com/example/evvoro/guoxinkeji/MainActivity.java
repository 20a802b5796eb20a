/*
 * Main screen of a lock app: it sends header and menu taps to other screens and, for the unlock
 * button, starts the ServiceOpen service and a timer thread while a waiting dialog is shown.
 * Results come back as broadcasts with action "OpenLock" that carry an integer "OpenLock" code,
 * and the receiver picks the reaction from that code. Worker threads post to the server to sync
 * devices, upload the app version, check the login device and fetch a notice, then report to the
 * main thread through mhHandler message codes. Login state lives in the "user" and "land"
 * SharedPreferences: VerifyAgain writes the "land" value that JudgeLogout reads.
 */
package com.example.evvoro.guoxinkeji;

import activitypager.AddLock;
import activitypager.LandActivity;
import activitypager.MyDevice;
import activitypager.MyNotification;
import activitypager.SendMyKey;
import activitypager.UserSet;

import analyze.SyncJsonAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import raldator.OpenLockServiceTwo;
import raldator.ServiceOpen;

import cn.com.evvoro.main.R;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import network.GatewayInfo;
import network.SyncNetWorkPost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import until.JudGmentNetwork;
import until.PhoneSIMUUID;
import until.UploadRecord;

/**
 * Suppresses the lint warning about mhHandler, an anonymous inner Handler that holds a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements View.OnClickListener {
    //标题栏的控件
    private ImageView mian_head_portrai;            // 头像
    private Button mian_head_add;                    //添加
    private ImageView mian_head_body;                //主体



    /**
     * Reused for every start of ServiceOpen. Its "close" extra is rewritten before each
     * startService call: empty for a normal start, and "close" once the timer reaches its limit.
     */
    private Intent mIntent;
    private Intent mIntent2;
    private BroadcastReceiver broadcastReceiver;
    private TextView mian_My_equipment;
    private TextView mian_My_Key;
    private TextView mian_My_Nitfction;
    /**
     * A new thread is created for each unlock attempt; it ends only when it sees timerRunning set
     * to false.
     */
    private Thread thread;                            //计时线程
    /**
     * Elapsed milliseconds of the current unlock attempt, counted in 10 ms steps. It is passed to
     * UploadRecord as the attempt's duration.
     */
    private int counttime = 0;                        //计时时间记录
    /**
     * Static and shared by threads; a CopyOnWriteArrayList lets refreshLogInfo iterate while other
     * threads add entries.
     */
    public static List<String> logList = new CopyOnWriteArrayList<>();    //记录广播等日志
    /**
     * Cleared when the service asks for the waiting dialog (code 1), and set again after success,
     * failure or permission results.
     */
    private boolean Unlockingcondition = true;        //开锁状态
    /**
     * Written on the main thread by the receiver and the handler, and polled by the timer thread
     * after each tick.
     */
    private boolean timerRunning = true;                //中断计时线程
    private boolean UnlockSelection = true;            //锁选中的标识
    private SharedPreferences Preferencesland;
    /**
     * The waiting dialog last shown by OpenLockDialog(); the broadcast cases dismiss it through
     * this field.
     */
    private AlertDialog create;
    private int intland = 0;                                //记录有没有被迫从其他地方登陆

    //添加网络请求后的操作UI线程
    Handler mhHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                Toast.makeText(MainActivity.this, "连接网络失败无法更新你的设备列表，请联网后在开启！！", Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {

                // A new version shows both a status-bar notification and a modal dialog.
                UpDateNotification();
                upgradeDialog();
                Log.i("xml", "接受到通知......");

            } else if (msg.what == 2) {

                JudgeLogout();
            } else if (msg.what == 3) {


                //发送开锁命令
                mIntent.putExtra("close", "");
                // Restarts the same service with an empty "close" extra, as a fresh unlock try.
                startService(mIntent);
            } else if (msg.what == 8) {    //服务器取来的通知内容

                Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
            } else if (msg.what == 68) {    //停止开锁线程执行下面的代码

                // Clearing the flag makes the timer thread return on its next check; the service
                // is then started once more with "close" set.
                timerRunning = false;
                mIntent.putExtra("close", "close");
                startService(mIntent);
            }

        }

        ;
    };

    /**
     * The order matters: the content view must exist before init looks up views, and the receiver
     * is registered before any service result can arrive.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        //获取版本号
        getVersion(this);

        init();

        //接收传递接受客户主动操作数据
        AcceptServiceBroadcast();

        UploadVersionNumber();


        // With no saved user, the push account is set to the empty string.
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        String username = preferences.getString("username", "");
        //点借小米推送
        MiPushClient.setUserAccount(this, username, null);

        Log.i("xml","设置推送");

    }

    //每次进入主页面
    protected void onStart() {
        // Runs on every return to this screen, so the device list and the login-device check are
        // refreshed each time.
        super.onStart();
        SyncNetwork();
        VerifyAgain();
    }

    /**
     * Looks up the clickable views, builds the service intents and shows the logout dialog if an
     * earlier check left the "other phone" flag.
     */
    private void init() {

        //标题栏初始化
        ImageView mian_head_portrai = (ImageView) findViewById(R.id.mian_head_portrai);
        Button mian_head_add = (Button) findViewById(R.id.mian_head_add);
        ImageView mian_head_body = (ImageView) findViewById(R.id.mian_head_body);
        TextView mian_My_equipment = (TextView) findViewById(R.id.mian_My_equipment);
        TextView mian_My_Key = (TextView) findViewById(R.id.mian_My_Key);
        TextView mian_My_Nitfction = (TextView) findViewById(R.id.mian_My_Nitfction);

        mian_head_portrai.setOnClickListener(this);
        mian_head_add.setOnClickListener(this);
        mian_head_body.setOnClickListener(this);
        mian_My_equipment.setOnClickListener(this);
        mian_My_Key.setOnClickListener(this);
        mian_My_Nitfction.setOnClickListener(this);


        mIntent = new Intent(this, ServiceOpen.class);
        mIntent2 = new Intent(this, OpenLockServiceTwo.class);

        // Also assigns Preferencesland, which VerifyAgain's thread and LogoutDialog use later;
        // onCreate runs this before onStart calls VerifyAgain.
        JudgeLogout();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.mian_head_portrai:
                //用户设置界面
                intent = new Intent(this, UserSet.class);
                // Request code 1 is the one onActivityResult checks to return to the login screen.
                startActivityForResult(intent, 1);
                break;
            case R.id.mian_head_add:
                intent = new Intent();
                intent.setClass(this, AddLock.class);
                startActivity(intent);
                break;
            case R.id.mian_head_body:
                lockopen();

                break;
            case R.id.mian_My_equipment:
                intent = new Intent();
                intent.setClass(this, MyDevice.class);
                startActivity(intent);
                break;
            case R.id.mian_My_Key:
                intent = new Intent();
                intent.setClass(this, SendMyKey.class);
                startActivity(intent);
                break;
            case R.id.mian_My_Nitfction:
                intent = new Intent();
                intent.setClass(this, MyNotification.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * Each press starts the service, resets timerRunning, starts a fresh timer thread from zero
     * and shows the waiting dialog.
     */
    private void lockopen() {
        mIntent.putExtra("close", "");
        startService(mIntent);
        timerRunning = true;
        createTimerThread();
        thread.start();
        OpenLockDialog();
    }

    //计时线程
    public void createTimerThread() {
        // Reset before the thread starts, so each attempt measures from 0.
        counttime = 0;
        thread = new Thread() {
            public void run() {

                super.run();

                // The outer loop re-enters the inner loop after an InterruptedException; the only
                // exit is the return when timerRunning is false.
                while (true) {
                    try {
                        while (true) {
                            // sleep is static, so this sleeps the current (timer) thread. Each
                            // tick adds 10 ms, so 6000 is reached after 600 ticks; real time runs
                            // a little longer because of the work done in each tick.
                            thread.sleep(10);
                            counttime += 10;

                            Message message = new Message();
                            // Code 4 carries the elapsed time in arg1.
                            message.what = 4;
                            message.arg1 = counttime;
                            //发送消息
                            mhHandler.sendMessage(message);
                            // After 600 ticks (about 60 s) code 3 restarts the service.
                            if (counttime == 6000) { //重复擦c次 反应时间为60秒（自己定）为防止开锁一个反应不过来1分钟后.重新打开开锁服务查找蓝牙开锁
                                mhHandler.sendEmptyMessage(3);
                            }
                            // After 1200 ticks (about 120 s) code 68 clears timerRunning and sends
                            // "close". The thread keeps ticking until the handler has run, then
                            // returns at the check below.
                            if (counttime == 12000) { //如果三次都没有给出反应 提示无法开锁 重新连接

                                mhHandler.sendEmptyMessage(68);
                            }
                            //中断线程
                            if (!timerRunning) {

                                // The check comes after the sends, so a tick's messages go out
                                // before the thread stops.
                                return;
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }

            ;
        };


    }


    /*
         * 接受服务过来的广播
         * 针对服务的反馈启动不通的命令
         * 针对命令主动判断和执行
    */
    public void AcceptServiceBroadcast() {
        // Any broadcast first stops the timer, so counttime keeps the elapsed time at which the
        // result arrived; the upload records in cases 2 and 3 use it.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                timerRunning = false;

                // -1 when the extra is missing, which matches no case.
                int isopen = intent.getIntExtra("OpenLock", -1);
                Log.i("xml", "接受到广播" + isopen);
                switch (isopen) {
                    case 1:
                        //主动申请开锁
                        OpenLockDialog();
                        Unlockingcondition = false;
                        break;
                    case 2:
                        //开锁成功 如果计时就取消掉
                        create.dismiss();
                        String openLockName = intent.getStringExtra("LockName");
                        Toast.makeText(MainActivity.this, "开锁成功", Toast.LENGTH_LONG).show();
                        Unlockingcondition = true;

                        String device_id = intent.getStringExtra("device_id");
                        UploadRecord uploadRecord = new UploadRecord(MainActivity.this, device_id, counttime);
                        // Sends the attempt as a success with the device id and elapsed ms; case 3
                        // sends the same record with false.
                        uploadRecord.NetWork(true);

                        break;
                    case 3:
                        //开锁失败
                        String device_id2 = intent.getStringExtra("device_id");
                        UploadRecord uploadRecord2 = new UploadRecord(MainActivity.this, device_id2, counttime);
                        uploadRecord2.NetWork(false);
                        Toast.makeText(MainActivity.this, "开锁失败！！", Toast.LENGTH_LONG).show();
                        create.dismiss();
                        Unlockingcondition = true;
                        //开锁失败隐藏弹窗


                        break;
                    case 4:
                        //保活 重新刷新网络
                        SyncNetwork();
                        break;
                    case 6:
                        //权限蓝牙

                        String device_id3 = intent.getStringExtra("device_id");
                        create.dismiss();
                        Unlockingcondition = true;
                        break;


                    case 5:
                        //权限蓝牙不足
                        String time = intent.getStringExtra("time");
                        String device_id4 = intent.getStringExtra("device_id");
                        // Shows the expiry or refresh dialog for the given time and device id,
                        // then closes the waiting dialog.
                        OpenLockDialog(time, device_id4);
                        create.dismiss();
                        Unlockingcondition = true;
                        break;
                    case 7:
                        //开锁五次没有反应V
                        create.dismiss();
                        // Closes the waiting dialog and restarts the unlock service through code
                        // 3; the timer stopped at the top of onReceive.
                        mhHandler.sendEmptyMessage(3);
                        break;
                    case 8:
                        //无法找到对应的开锁蓝牙
                        create.dismiss();
                        Toast.makeText(MainActivity.this, "没有找到要开启的设备！！", Toast.LENGTH_LONG).show();
                        break;
                    case 9:
                        //没有蓝牙权限
                        Toast.makeText(MainActivity.this, "请允许开启蓝牙", Toast.LENGTH_LONG).show();
                        create.dismiss();
                        break;
                    case 10:
                        JudgeLogout();
                        break;
                    case 11:
                        String stringExtra = null;
                        int SynchronModelCount;
                        if (stringExtra != null && !stringExtra.equals("")) {
                            SynchronModelCount = Integer.parseInt(stringExtra);
                            SynchronModelCount = SynchronModelCount + 1;
                        } else {
                            SynchronModelCount = 1;
                        }
                        Message message4 = new Message();
                        message4.what = 7;
                        message4.arg1 = SynchronModelCount;
                        //发送消息
                        mhHandler.sendMessage(message4);
                        break;
                    case 12:
                        // Runs only with a network. The notice is fetched on a worker thread and
                        // its "content" text goes to code 8, which shows it as a toast on the main
                        // thread.
                        if (JudGmentNetwork.isNetworkAvailable(MainActivity.this)) {
                            new Thread() {
                                public void run() {
                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("uuid", "1ffa2d"));

                                    String urlString = "https://lockcloud.example/message/get_message";
                                    String doPost = GatewayInfo.doPost(params, urlString);
                                    Log.i("xml", "doPost:" + doPost);

                                    if (doPost != null) {
                                        try {

                                            // A reply that is not JSON or has no "content" key
                                            // throws JSONException, which is caught and logged, so
                                            // no toast appears.
                                            JSONObject jsonObject = new JSONObject(doPost);
                                            String noticeText = jsonObject.getString("content");
                                            Message message = new Message();
                                            message.what = 8;
                                            message.obj = noticeText;

                                            mhHandler.sendMessage(message);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                ;
                            }.start();
                        }
                        break;

                }


            }
        };
        // Only broadcasts with action "OpenLock" reach the receiver; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OpenLock");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    //开锁等待弹窗
    public void OpenLockDialog() {
        // The dialog cannot be cancelled, so only a dismiss from a broadcast case closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.openlockdialog, null);

        builder.setView(view);
        builder.setCancelable(false);
        create = builder.create();
        create.show();
    }


    /**
     * Stops the service and unregisters the receiver registered in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mIntent != null) {
            stopService(mIntent);

        }
        unregisterReceiver(broadcastReceiver);


    }

    /**
     * 点击返回  系统结束
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops the service and ends the whole process. System.exit does not return normally,
        // so the return false is not reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopService(mIntent);
            System.exit(0);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Needs both a stored username and password (null default). Otherwise it sends the user to the
     * login screen and finishes this one. When both exist, the sync runs on a worker thread.
     */
    public void SyncNetwork() {

        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        String username = preferences.getString("username", null);
        String password = preferences.getString("password", null);
        if (username != null && password != null) {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            new Thread() {
                public void run() {

                    String submitLand = SyncNetWorkPost.doPost(params);


                    // A status of 0 from the parser means the sync failed and leads to the code 0
                    // toast; other values send nothing.
                    int status = SyncJsonAnalyze.JsonAnalyze(submitLand, MainActivity.this);
                    if (status == 0) {
                        mhHandler.sendEmptyMessage(0);
                    }
                }
            }.start();
        } else {
            Toast.makeText(this, "登陆失败请重新登陆", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LandActivity.class);
            startActivity(intent);
            this.finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 3) {
            Intent intent = new Intent(this, LandActivity.class);
            startActivity(intent);
            this.finish();
        }

    }

    /**
     * Filled by getVersion and only logged.
     */
    private int versionCode;

    //获取当前app的版本号
    public String getVersion(Context context) {//获取版本号
        String version = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;


            versionCode = packageInfo.versionCode;
            Log.i("xml", "版本号Code" + versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * 有新版本更新，提示栏通知
     */
    public void UpDateNotification() {

//1.获取通知管理器对象


        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


//点击通知打开下载页面

        Uri uri = Uri.parse("http://lockcloud.example/android_source_file");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

//2.创建通知对象
        Notification notification = new Notification.Builder(this)
                .setContentTitle("云锁公司更新提示")
                .setContentText("发现新版本请更新...")
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(false).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.log)
                .setContentIntent(pi)
                .build();
//3.点击后自动取消通知
        notification.flags = Notification.FLAG_AUTO_CANCEL;
//4.发送一个通知
        manager.notify(0, notification);
    }


    /**
     * 有新版本来通知
     */

    public void upgradeDialog() {
        // A modal dialog that can't be cancelled: the upgrade button opens the download page in a
        // browser, and both buttons close the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.upgradedialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button shengji = (Button) view.findViewById(R.id.shengji);
        Button quxiao = (Button) view.findViewById(R.id.quxiao);
        shengji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //跳转到网页下载apk
                Uri uri = Uri.parse("http://lockcloud.example/android_source_file");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                dialog.dismiss();
            }
        });


        quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }


    // 获得制造商，系统版本号 Build.VERSION.RELEASE
    public String GetManufacturer() {
        // Maker and release are joined with no separator; for example "abc" and "8.1" give
        // "abc8.1".
        String Manufacturer = android.os.Build.MANUFACTURER;
        String Release = android.os.Build.VERSION.RELEASE;
        String ManufacturerRelease = Manufacturer + Release;
        return ManufacturerRelease;
    }

    /**
     * Runs only with a network. It posts the stored login together with device and version info on
     * a worker thread; a reply that contains "updateApp" anywhere sends code 1.
     */
    public void UploadVersionNumber() {
        if (JudGmentNetwork.isNetworkAvailable(MainActivity.this)) {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            final String username = preferences.getString("username", "");
            final String password = preferences.getString("password", "");
            //语言编码
            final String typecode = "android";
            //手机平台*版本号
            final String platform = GetManufacturer();
            //代表版本号 getVersion(this) 1.00-》100 传递之前去掉 .

            final String version = getVersion(this).replace(".", "");


            Log.i("xml", "username:" + username + "::typecode:" + typecode + "::platform:" + platform + "::version:" + version);


            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("typecode", typecode));
            //平台/品牌
            params.add(new BasicNameValuePair("platform", "android," + android.os.Build.MODEL + "," + platform));
            //发行版本号
            params.add(new BasicNameValuePair("version", version));

            String urlString = "https://lockcloud.example/app_version";


            new Thread() {
                public void run() {
                    // urlString is never reassigned, so the anonymous thread can capture it.
                    String doPost = GatewayInfo.doPost(params, urlString);
                    Log.i("xml", "上传版本号返回：" + doPost);

                    if (doPost != null) {
                        if (doPost.contains("updateApp")) {
                            //通知栏提醒更新
                            mhHandler.sendEmptyMessage(1);
                        }
                    }
                }

                ;
            }.start();
        }
    }


    /**
     * Joins every log entry with a blank line between entries and writes the result to the log
     * only; an empty list logs just the prefix.
     */
    public void refreshLogInfo() {
        String AllLog = "";

        for (String index : logList) {

            AllLog += index + "\n\n";

        }
        Log.i("xml", "AllLog" + AllLog);
    }

    /**
     * Acts only when the stored "land" value exactly equals the other-phone message. It then
     * clears the push account for the saved username, wipes the "user" preferences so the next
     * SyncNetwork goes to login, and shows the logout dialog.
     */
    public void JudgeLogout() {
        Preferencesland = getSharedPreferences("land", MODE_PRIVATE);
        String value = Preferencesland.getString("value", null);
        Log.i("xml", "登出对话框" + value);

        if (value != null) {
            if (value.equals("您的账号已在另外一台手机上登录")) {
                SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
                String username = preferences.getString("username", null);
                MiPushClient.unsetUserAccount(this, username, null);
                preferences.edit().clear().commit();

                LogoutDialog();
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so re-login is the only way out. The button clears the
     * "land" preferences so the flag does not come back, opens the login screen and finishes this
     * activity.
     */
    public void LogoutDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.logoutdialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.show();
        Button relogin = (Button) view.findViewById(R.id.Relogin);

        relogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //删除自动登陆
                Preferencesland.edit().clear().commit();
                Intent intent = new Intent(MainActivity.this, LandActivity.class);
                startActivity(intent);
                dialog.dismiss();
                MainActivity.this.finish();

            }
        });
    }


    /**
     * If "tag" is "input", the tag is removed once and the check is skipped, so the device check
     * runs from the next start on. Otherwise only the username is posted, and the server's
     * phone_info is compared with this phone's.
     */
    public void VerifyAgain() {
        if (JudGmentNetwork.isNetworkAvailable(MainActivity.this)) {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            final String username = preferences.getString("username", "");
            final String password = preferences.getString("password", "");

            String tag = preferences.getString("tag", "");
            if (tag.equals("input")) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.remove("tag");
                edit.commit();

            } else {
                new Thread() {

                    public void run() {

                        String model = android.os.Build.MODEL;
                        String release = android.os.Build.VERSION.RELEASE;
                        String uuid = PhoneSIMUUID.GetSIMUUID(MainActivity.this);
                        //设备信息
                        final String phone_info = model + "," + release + "," + uuid;

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("username", username));

                        String urlString = "https://lockcloud.example/authentication_login";


                        String doPost = GatewayInfo.doPost(params, urlString);

                        if (doPost != null) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(doPost);

                                Log.i("xml", "登陆在其他手机上登陆::::::：" + doPost);
                                // A mismatch stores the other-phone message in "land" and sends
                                // code 2, so JudgeLogout shows the dialog on the main thread. A
                                // reply without "phone_info" throws JSONException, which is
                                // caught.
                                if (!jsonObject.getString("phone_info").equals(phone_info)) {

                                    Preferencesland.edit().putString("value", "您的账号已在另外一台手机上登录").commit();

                                    mhHandler.sendEmptyMessage(2);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    ;
                }.start();
            }
        }
    }


    //设备权限到期或设备失效提示弹窗
    public void OpenLockDialog(String time, String device_id) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.beoverduedailog, null);

        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog create = builder.create();
        create.show();

        TextView substance = (TextView) view.findViewById(R.id.substance);
        Button quxiao = (Button) view.findViewById(R.id.quxiao);
        quxiao.setText("确认");
        final Button chongzhi = (Button) view.findViewById(R.id.chongzhi);
        chongzhi.setVisibility(View.GONE);

        // Both values present give the expired-permission text; otherwise the device-missing text
        // is shown and the second button is labelled for refresh.
        if (time != null && device_id != null) {
            substance.setText("你的设备权限已经到期无法开启需要管理重新发送");


        } else {
            substance.setText("你的设备可能被删除，或者你没有更新你的设备，请到设备列表刷新你的设备再试。");
            chongzhi.setText("刷新");

        }

        chongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device list only when the label contains the refresh text; either way
                // the dialog is closed.
                if (chongzhi.getText().toString().contains("刷新")) {
                    Intent intent = new Intent(MainActivity.this, MyDevice.class);
                    startActivity(intent);
                }

                create.dismiss();
            }
        });

        quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                create.dismiss();
            }
        });
    }
}
