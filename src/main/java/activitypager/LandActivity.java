/*
 * Login screen. In onCreate, if the "user" preferences hold a non-empty username and password, it
 * opens MainActivity and finishes straight away. Otherwise the land button clears the "land"
 * preferences and shows a non-cancelable dialog, and NetWorkLand checks lengths and the network,
 * then posts the credentials and device info on a worker thread. On status 1 the worker stores
 * username, password, nickname and tag "input" in "user", the values JudgeUsernamePwd reads on the
 * next launch, and opens MainActivity. Failures are reported through mhHandler. Each branch of
 * NetWorkLand dismisses the dialog that Landdialog creates, so Landdialog must run first.
 */
package activitypager;

import analyze.JsonAnalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import com.example.evvoro.guoxinkeji.MainActivity;

import entity.LandState;

import java.util.ArrayList;
import java.util.List;

import network.LandNetWorkPost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import until.JudGmentNetwork;
import until.PhoneSIMUUID;

/*
 * app登陆界面的UI
 */
@SuppressLint("HandlerLeak") public class LandActivity extends Activity implements android.view.View.OnClickListener{

	private EditText user;
	private EditText pwd;
	private Button land;
	private TextView forget_pwd;
	private TextView register;
	private AlertDialog create;
	private SharedPreferences sharedPreferences;
	private TextView management_password;
	
	//判断用户名是否存在和登陆服务器是否有效
		Handler mhHandler=new Handler(){
			// Code 1 means a non-1 login status and code 2 means a null response; both come from
			// the worker thread.
			public void handleMessage(android.os.Message msg) {
				if(msg.what == 1){
					Toast.makeText(LandActivity.this, R.string.yonghuminghuozhemimabuzhengque, Toast.LENGTH_LONG).show();
				}else if(msg.what ==2 ){
					Toast.makeText(LandActivity.this, R.string.denglufuwuqiwuxiangying, Toast.LENGTH_LONG).show();
				}
				
			};
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.land_activity);
		 sharedPreferences = this.getSharedPreferences("user",Context.MODE_PRIVATE);
		 // finish only schedules the close, so init still runs after an automatic login.
		 JudgeUsernamePwd();
		init();
	}
	
	private void init(){
		 user = (EditText) findViewById(R.id.user);
		 pwd = (EditText) findViewById(R.id.pwd);
		 land = (Button) findViewById(R.id.land);
		 forget_pwd = (TextView) findViewById(R.id.forget_pwd);
		 register = (TextView) findViewById(R.id.register);
		 management_password = (TextView) findViewById(R.id.management_password);
		 
		 
		 land.setOnClickListener(this);
		 forget_pwd.setOnClickListener(this);
		 register.setOnClickListener(this);
		 // management_password has no case in onClick, so its clicks fall to default and do
		 // nothing.
		 management_password.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.register:
			Intent intent=new Intent(this,Register.class);
			// The "title" extra tells Register which flow to show; forget_pwd passes "找回密码"
			// instead.
			intent.putExtra("title", "注册");
			this.startActivity(intent);
			break;
			
		case R.id.land:
			UserLand();
			break;
		case R.id.forget_pwd:
			Intent intent2=new Intent(this,Register.class);
			intent2.putExtra("title", "找回密码");
			this.startActivity(intent2);
			break;
		default:
			break;
		}
	}
	
	//用户登录到服务器进行判断,进行跳转页面
		private 	void UserLand(){
				//网络齐全，登陆，成功，保存
				SharedPreferences Preferencesland = this.getSharedPreferences("land", Context.MODE_PRIVATE);
				// commit writes synchronously, so the cleared state is saved before the login
				// attempt starts.
				Preferencesland.edit().clear().commit();
				Landdialog();
				final String name1 = user.getText().toString();
				final String password1 = pwd.getText().toString();
				//登陆模块
			NetWorkLand(name1,password1,null);
		}
		
	//判断上次登录过不过，有的话保存密码情况下自动登陆
		
	public void JudgeUsernamePwd(){
		 String name = sharedPreferences.getString("username", "");
		String pwd = sharedPreferences.getString("password", "");
		if(!name.equals("")&&!pwd.equals("")){
			Intent intent=new Intent(LandActivity.this,MainActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
		
		//判断进入的是确定提交的dialog的布局出现
		public void Landdialog(){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			View view = LayoutInflater.from(this).inflate(R.layout.landdialog, null);
			builder.setView(view);
			builder.setCancelable(false);
			create = builder.create();
			create.show();
		}
		
		/**
		 * Back exits the whole process through System.exit(0) instead of normal back handling;
		 * flag stays false on that path.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean flag=false;
			if(keyCode==KeyEvent.KEYCODE_BACK){
				System.exit(0);
				
			}else{
			flag=super.onKeyDown(keyCode, event);
			}
			return flag;
		}
		
	//用户登陆到http服务器
		public void NetWorkLand(final String name ,final String password,final String tag){
			// The comparisons are strict, so the username needs at least 5 characters and the
			// password at least 7. For example, "abcd"/"1234567" is rejected at the username
			// check.
			if(name.length()>4&&password.length()>6){
		if(JudGmentNetwork.isNetworkAvailable(this)){
			new Thread(){public void run() {
				String phone_info=Build.MODEL+","+Build.VERSION.RELEASE+","+PhoneSIMUUID.GetSIMUUID(LandActivity.this);
				
				List<NameValuePair> list=new ArrayList<NameValuePair>();
				
				list.add(new BasicNameValuePair("username", name));
			list.add(new BasicNameValuePair("password", password));
				list.add(new BasicNameValuePair("phone_info", phone_info));
				//把用户名、密码和手机信息传给服务器。
				String doPost = LandNetWorkPost.doPost(list);
				if(doPost!=null){
					LandState landState = JsonAnalyze.LandStateJsonAnalyze(doPost);
					// parseInt throws NumberFormatException if the status is not a numeric string,
					// which ends the thread.
					if(Integer.parseInt(landState.getStatus())==1){
						Intent intent=new Intent(LandActivity.this,MainActivity.class);
						Editor edit = sharedPreferences.edit();
						edit.putString("username", name);
						edit.putString("password", password);
						edit.putString("nickname", landState.getNickname());
						edit.putString("tag", "input");
						// commit runs before startActivity, so MainActivity can read the stored
						// values.
						edit.commit();
						create.dismiss();
						startActivity(intent);
						finish();
						}else{
							mhHandler.sendEmptyMessage(1);
							create.dismiss();
						}
				}else{
					mhHandler.sendEmptyMessage(2);
					create.dismiss();
				}
				
				Log.i("xml","执行登陆,手机型号："+phone_info);
					}
			}.start();
		}else{
			Toast.makeText(this, R.string.wangluobukeyong,Toast.LENGTH_LONG).show();
			create.dismiss();
		}
			}else{
			Toast.makeText(this, R.string.qingshuruzhengqueyonghuminghemima,Toast.LENGTH_LONG).show();
			create.dismiss();
			}
	}
	
}
