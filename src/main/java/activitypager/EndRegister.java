/*
 * Final step of sign-up or password recovery. It reads the code, username, nickname and mode
 * marker passed in the launching Intent, lets the user type a password twice, and posts it to one
 * of two server endpoints on a background thread. The "v" extra selects the mode twice: once in
 * init for the button label, and again in SubmitPassword for the endpoint and the extra fields.
 * The worker thread never touches views; it reports through mHandler with codes 1 and 0 for
 * registration and 3 and 4 for reset, and every handled code shows a toast and closes the screen.
 */
package activitypager;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

import network.SendYanZhengMa;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import until.JudGmentNetwork;
import until.PhoneSIMUUID;

public class EndRegister extends Activity implements android.view.View.OnClickListener{

	private ImageView endregister_return;
	private Button register;
	
	private EditText pwd1;
	private EditText pwd2;
	private String nickname;
	private String username;
	private String value;
	private String code;
	/**
	 * Holds the raw text of the reset response; the handler appends it to the toast it shows for
	 * code 4.
	 */
	String dolist=null;
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may show toasts and
	 * finish the activity. Any other "what" value is ignored. Code 0 is also sent by the reset
	 * path when the reply is not valid JSON.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1){
				Toast.makeText(EndRegister.this, R.string.zhucechenggongqingdenglu,Toast.LENGTH_LONG).show();
				EndRegister.this.finish();
			}else if(msg.what==0){
				Toast.makeText(EndRegister.this, R.string.zhuceshibaiqingchongxingzhuce,Toast.LENGTH_LONG).show();
				EndRegister.this.finish();
				}else if(msg.what==3){
					Toast.makeText(EndRegister.this, R.string.chongzhichenggongqingdenglu,Toast.LENGTH_LONG).show();
					EndRegister.this.finish();
			}else if(msg.what==4){
				Toast.makeText(EndRegister.this, getString(R.string.mimachongzhishibai)+dolist,Toast.LENGTH_LONG).show();
				EndRegister.this.finish();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.endregister);
		Intent intent = this.getIntent();
		// Any of these extras is null when absent, and it is sent to the server as-is in the form.
		code = intent.getStringExtra("code");
		username=intent.getStringExtra("username");
		nickname = intent.getStringExtra("nickname");
		value=intent.getStringExtra("v");
		init();
		}
	

	private void init(){
		endregister_return=(ImageView) findViewById(R.id.endregister_return);
		 pwd1=(EditText) findViewById(R.id.pwd1);
		pwd2=(EditText) findViewById(R.id.pwd2);
		 register= (Button) findViewById(R.id.register);
		 endregister_return.setOnClickListener(this);
		 register.setOnClickListener(this);
		 // The null check comes first, so a missing "v" extra keeps the registration label.
		 if(value!=null&&value.equals("找回密码")){
			 register.setText(R.string.chongzhimima);
		 }
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.endregister_return:
			this.finish();
			break;
			
		case R.id.register:
			SubmitPassword();
			break;
		
		default:
			break;
		}
		
	}
	//判断两次密码是否一样，且进行提交到服务器
	private void SubmitPassword(){
		String p1 = pwd1.getText().toString();
		String p2 = pwd2.getText().toString();
		// The checks run in order: the two entries match, then the length is at least 4, then at
		// most 20. The first check that fails shows its toast and nothing is sent. For example,
		// "abc"/"abc" passes the match check and stops at the minimum length.
		if(p1.equals(p2)){
			if(p1.length()>=4){
				if(p1.length()<=20){
					// Declared final so the anonymous thread can capture it. The registration
					// branch appends nickname and phone_info, so a reset sends three fields and a
					// registration sends five.
					final List<NameValuePair> list=new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("username", username));
					list.add(new BasicNameValuePair("password", p1));
					list.add(new BasicNameValuePair("code", code));
					if(JudGmentNetwork.isNetworkAvailable(this)){
					new Thread(){public void run() {
						// The request runs off the main thread because Android forbids network I/O
						// on the UI thread.
						if(value!=null&&value.equals("找回密码")){
							String doPost = SendYanZhengMa.doPost(list, "https://www.app-server.example/reset_password");
							try {
								JSONObject jsonObject = new JSONObject(doPost);
								// Only status 1 counts as success; any other integer gives code 4.
								// A non-JSON reply or a missing "status" key throws JSONException,
								// which sends code 0.
								int status = jsonObject.getInt("status");
								if(status==1){
									mHandler.sendEmptyMessage(3);
								}else{
									mHandler.sendEmptyMessage(4);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(0);	
							}
							Log.i("xml","doPost找回密码的"+doPost);
							dolist=doPost;
						}else{
						// Comma-joined device model, Android release string and the value from
						// PhoneSIMUUID, in the form "model,release,id".
						String phone_info=Build.MODEL+","+Build.VERSION.RELEASE+","+PhoneSIMUUID.GetSIMUUID(EndRegister.this);
						list.add(new BasicNameValuePair("nickname", nickname));
						list.add(new BasicNameValuePair("phone_info", phone_info));
						String doPost = SendYanZhengMa.doPost(list, "https://www.app-server.example/user_register");
						try {
							JSONObject jsonObject = new JSONObject(doPost);
							int status = jsonObject.getInt("status");
							if(status==1){
								mHandler.sendEmptyMessage(1);
							}else{
								mHandler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							e.printStackTrace()	;
							mHandler.sendEmptyMessage(0);
						}
						Log.i("xml","doPost注册"+doPost);
							}
								}
					}.start();
					}else{
						Toast.makeText(this, R.string.dangqianwangluobukeyong, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(this, R.string.zuiduo20wei, Toast.LENGTH_LONG).show();
				}
					}else{
				Toast.makeText(this, R.string.mimazuishao6wei, Toast.LENGTH_LONG).show();
				
			}
		}else{
			Toast.makeText(this, R.string.liangcishurudemimabuyiyang, Toast.LENGTH_LONG).show();
			
		}
	}
	
}
