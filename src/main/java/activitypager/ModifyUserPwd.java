/*
 * Changes the signed-in user's password. Modifypassword checks three things in order: the typed
 * old password must equal the one stored in the "user" preferences, the new and confirm fields
 * must match, and the new password must be 6 to 20 characters long. Each failed check shows its
 * own toast. When all checks pass, a background thread posts the username, the stored password and
 * the new password through ModifyUserPwdNetWork. It then sends handler message 0 for a JSON status
 * of 1, or message 1 for any other status or a parse error. The handler runs on the main thread
 * and shows the outcome, then closes the screen.
 */
package activitypager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import network.ModifyUserPwdNetWork;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ModifyUserPwd extends Activity implements View.OnClickListener {
	
	private ImageView head_return;
	
	private EditText Oldpassword;
	
	private EditText newpassword;
	
	private EditText querennewpassword;
	
	private Button wancheng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the order the
		// window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modifyuserpwd);
		init();
	}

	private void init() {
		head_return=(ImageView) findViewById(R.id.head_return);
		Oldpassword=(EditText) findViewById(R.id.Oldpassword);
		newpassword=(EditText) findViewById(R.id.newpassword);
		querennewpassword=(EditText)findViewById(R.id.querennewpassword);
		wancheng=(Button) findViewById(R.id.wancheng);
		
		head_return.setOnClickListener(this);
		wancheng.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wancheng:
			Modifypassword();
			break;
		case R.id.head_return:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void Modifypassword() {
		// When no login is stored, both values default to "", so only an empty old-password field
		// passes the first check.
		SharedPreferences sharedPreferences=getSharedPreferences("user",  Activity.MODE_PRIVATE);
	    final String username=sharedPreferences.getString("username", "");
	    final String password=sharedPreferences.getString("password", "");
	    // A plain string comparison against the stored value; no request is made until this check
	    // passes.
	    if(password.equals(Oldpassword.getText().toString())){	    	
	    	String pwd1=newpassword.getText().toString();
			String pwd2=querennewpassword.getText().toString();
			if(pwd1.equals(pwd2)){
				// Accepts 6 to 20 characters inclusive, e.g. 5 is rejected and 20 accepted.
				if(pwd1.length()>5&&pwd1.length()<21){
					final List<NameValuePair> list=new ArrayList<NameValuePair>(); 
					list.add(new BasicNameValuePair("username",username));
					// Sends the stored password; the check above has already made it equal to the
					// typed old one.
					list.add(new BasicNameValuePair("password", password));
					list.add(new BasicNameValuePair("npassword", pwd1));
					// The network call runs off the main thread; its outcome reaches the UI only
					// through handler messages.
					new Thread(){
						public void run() {
							String Data_string=ModifyUserPwdNetWork.doPost(list, "https://www.lockapp.example/update_password");
							Log.i("xml", Data_string);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(Data_string);
								// A missing "status" key throws JSONException and is reported as
								// failure, the same as a non-1 status.
								int validate=jsonObject.getInt("status");
								if(validate==1){
									handler.sendEmptyMessage(0);
								}else{
									handler.sendEmptyMessage(1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							}			
						};
					}.start();
					
					
				}else{				
					Toast.makeText(ModifyUserPwd.this, R.string.mimageshibufuheyaoqiu, Toast.LENGTH_LONG).show();
				}				
			}else{
				Toast.makeText(ModifyUserPwd.this, R.string.liangcishurudemimabuyiyang, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(ModifyUserPwd.this, R.string.dangqianmimabuzhengque, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and finish.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				Toast.makeText(ModifyUserPwd.this, R.string.xiugaichenggongqingchongxindenglu, Toast.LENGTH_LONG).show();
				// The caller receives result code 2 only on success; the failure path sets no
				// result, so the caller sees RESULT_CANCELED.
				setResult(2);
				finish();
			}else if(msg.what==1){
				Toast.makeText(ModifyUserPwd.this, R.string.xiugaishibai, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
	};
}
