/*
 * Shows the signed-in account number, nickname and app version read from local preferences, and
 * offers three actions: sign out, change password and change nickname. Signing out clears the two
 * preference files, returns result code 3 to the caller and closes the screen. The password screen
 * is started with request code 1, and a sign-out also follows when it returns result code 2. A
 * nickname change is confirmed in a dialog and posted to the server on a background thread, and
 * the reply reaches the main thread through the handler, which updates the label.
 */
package activitypager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

import network.GatewayInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 描述：用户设置界面
 */
@SuppressLint("HandlerLeak")
public class UserSet extends Activity implements OnClickListener {
    private ImageView head_return, head;//返回，头像
    /**
     * Filled by getVersion from the package info and stays null if that lookup fails.
     */
    private String version;
    private Button Ext;//登出
    private TextView num, nickname;//账号跟昵称
    private LinearLayout modifyuserpwd;
    /**
     * The first file holds "username", "password" and the nickname stored under a key equal to the
     * account number.
     */
    private SharedPreferences sharedPreferences, sharedPreferences1;
    private TextView versionnumber;
    /**
     * Runs on the main thread, which owns the views; the worker thread in ModifyNickNameNetWork
     * sends what 1 with the new nickname as obj, and any other what is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.i("xml", "新昵称" + msg.obj.toString());
                // Only the label is updated; the nickname stored in preferences is left as it was.
                nickname.setText(msg.obj.toString());
                Toast.makeText(UserSet.this, R.string.xiugaininchengchenggong, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userset);
        // Runs before init because init copies the version field into its label.
        getVersion(this);
        init();
    }

    /**
     * 初始化视图,点击事件
     */
    private void init() {
        head_return = (ImageView) this.findViewById(R.id.head_return);
        head = (ImageView) this.findViewById(R.id.head_img);
        num = (TextView) this.findViewById(R.id.account_number);
        nickname = (TextView) this.findViewById(R.id.nickname);
        Ext = (Button) this.findViewById(R.id.signout);
        modifyuserpwd = (LinearLayout) findViewById(R.id.modifyuserpwd);
        versionnumber = (TextView) findViewById(R.id.versionnumber);
        versionnumber.setText(version);
        // These two files are the ones SignOut() wipes.
        sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        sharedPreferences1 = getSharedPreferences("TemporaryPassword", MODE_PRIVATE);
        head_return.setOnClickListener(this);
        Ext.setOnClickListener(this);
        modifyuserpwd.setOnClickListener(this);
        nickname.setOnClickListener(this);
        // Reads the preferences opened above, so it has to stay after them.
        SetNick();
    }

    /**
     * 读取SharedPreferences保存的用户账号昵称
     */
    private void SetNick() {
        // The nickname is found in two steps: for a saved account "A100", it is read from the key
        // "A100".
        String num = sharedPreferences.getString("username", "");
        String nick = sharedPreferences.getString(num, "");
        // With no saved account, both labels keep the text from the layout.
        if (!num.equals("")) {
            this.num.setText(num);
            this.nickname.setText(nick);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_return://返回
                this.finish();
                break;
            case R.id.signout://注销账号
                UserDialog();
                break;
            case R.id.modifyuserpwd://修改用户密码
                // The current label text is passed as the account, and the answer comes back
                // through onActivityResult with request code 1.
                Intent intent = new Intent(this, ModifyUserPwd.class);
                intent.putExtra("usernum", num.getText().toString());
                startActivityForResult(intent, 1);
                break;
            case R.id.nickname://修改昵称
                ModifyNickName();
                break;
        }
    }

    /**
     * 退出账号提示框
     */
    public void UserDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.userdialog,
                null);
        build.setView(view);
        // The dialog is not cancelable, so it closes only through one of its two buttons;
        // ModifyNickName works the same way.
        build.setCancelable(false);
        final AlertDialog create = build.create();
        create.show();
        Button queren = (Button) view.findViewById(R.id.queren);
        Button quxiao = (Button) view.findViewById(R.id.quxiao);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.queren:
                        // SignOut only asks the activity to finish, so the dismiss right after
                        // still runs and closes the dialog.
                        SignOut();
                        create.dismiss();
                        break;
                    case R.id.quxiao:
                        create.dismiss();
                        break;
                }
            }
        };
        queren.setOnClickListener(listener);
        quxiao.setOnClickListener(listener);
    }

    /**
     * 修改昵称对话框
     */
    public void ModifyNickName() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(
                R.layout.modifynickname, null);
        build.setView(view);
        build.setCancelable(false);
        final AlertDialog create = build.create();
        create.show();
        Button queren = (Button) view.findViewById(R.id.queren1);
        Button quxiao = (Button) view.findViewById(R.id.quxiao1);
        final EditText newnickname = (EditText) view.findViewById(R.id.newnickname);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.queren1://确定修改
                        String strnickname = newnickname.getText().toString();
                        // Only the exact empty string is refused, and the dialog stays open so the
                        // user can try again.
                        if (strnickname.equals("")) {
                            Toast.makeText(UserSet.this, R.string.xingninchengbunengweikong, Toast.LENGTH_LONG).show();
                        } else {
                            // The dialog closes as soon as the request starts; success is reported
                            // later by the handler's toast, and a reply without "1" shows nothing.
                            ModifyNickNameNetWork(strnickname);
                            create.dismiss();
                        }
                        break;
                    case R.id.quxiao1:
                        create.dismiss();
                        break;
                }
            }
        };
        queren.setOnClickListener(listener);
        quxiao.setOnClickListener(listener);
    }

    /**
     * 清除登录状态
     * 清除保存用户信息
     */
    public void SignOut() {
        // Both editors are cleared and committed synchronously, so both files are empty before the
        // caller receives result code 3.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SharedPreferences.Editor editor1 = sharedPreferences1.edit();
        editor.clear();
        editor1.clear();
        editor.commit();
        editor1.commit();
        this.setResult(3);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In this activity only the password screen uses request code 1; its result code 2 signs
        // out and any other result is ignored.
        if (requestCode == 1) {
            switch (resultCode) {
                case 2:
                    SignOut();
                    break;
            }
        }
    }

    /**
     * 获取App版本
     *
     * @param context 上下文
     * @return 返回App的版本号，如果获取不到，则返回null
     */
    public String getVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            // The value is stored in the field as well as returned, and onCreate relies on the
            // field, not the return value.
            version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void ModifyNickNameNetWork(final String nickname1) {
        // The credentials come from the "user" preferences; if they are missing, empty strings are
        // sent.
        final String name = sharedPreferences.getString("username", "");
        final String pwd = sharedPreferences.getString("password", "");
        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("username", name));
        list.add(new BasicNameValuePair("password", pwd));
        list.add(new BasicNameValuePair("nnickname", nickname1));
        Log.i("xml", "doPost2222" + name + "::::+" + nickname1);
        // Each request gets its own thread so the network call stays off the main thread, and the
        // thread reports back through the handler instead of touching views.
        new Thread() {
            public void run() {
                String doPost = GatewayInfo.doPost(list, "https://lockvendor.example/update_nickname");
                // Success means the reply contains the character "1" anywhere, so "1" and "10"
                // both count; the new nickname then goes to the handler as what 1.
                if (doPost.contains("1")) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = nickname1;
                    handler.sendMessage(message);
                }
                Log.i("xml", "doPost2222" + doPost);
            }
        }.start();
    }
}
