/*
 * Shows a device's gateway number and expiry date passed in via the Intent, and lets the user
 * change or clear that number. UpGateway compares the typed value with the original bridgeNum.
 * Depending on the result it does nothing, asks for confirmation through Dialog, or calls NetWork
 * directly. NetWork posts on a worker thread with the username and password stored in the "user"
 * preferences and reports back through mhHandler. The fields list and create link these steps:
 * list is built in UpGateway before Dialog or NetWork use it, and the worker dismisses create when
 * the post ends.
 */
package activitypager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.UpdateDeviceBridgeNum;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 网关
 */
public class Gateway extends Activity implements android.view.View.OnClickListener {
	
	private EditText time;
	private EditText wangguanhao;
	private Button wancheng;
	private ImageView wangguan_return;
	private Button chongzhi;
	private String device_id;
	private String Gatewayid;
	private String bridgeNum;
	private String bridge;
	private AlertDialog create;
	private String millis;
	private List<NameValuePair> list;
	/**
	 * Codes 1 and 2 close the screen. Code 3 leaves it open so a different gateway number can be
	 * entered.
	 */
	Handler mhHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			Log.i("xml","接收到："+msg.what);
			if(msg.what==1){
				Toast.makeText(Gateway.this,R.string.chenggongtianjia,Toast.LENGTH_LONG).show();
				Gateway.this.finish();
			}else if(msg.what==2){
				Toast.makeText(Gateway.this, R.string.shibaitianjia, Toast.LENGTH_LONG).show();
				Gateway.this.finish();
			}else if(msg.what==3){
				Toast.makeText(Gateway.this,R.string.qinggenghuanxinwangguan,Toast.LENGTH_LONG).show();
				
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gateway);
		init();
	}
	private void init(){
		Intent intent = getIntent();
		Gatewayid = intent.getStringExtra("Gatewayid");
		bridgeNum = intent.getStringExtra("bridgeNum");
		millis = intent.getStringExtra("millis");
		device_id = intent.getStringExtra("device_id");
		 chongzhi = (Button) findViewById(R.id.chongzhi);
		wangguan_return = (ImageView) findViewById(R.id.wangguan_return);
		wancheng = (Button) findViewById(R.id.wancheng);
		wangguanhao = (EditText) findViewById(R.id.wangguanhao);
		time = (EditText) findViewById(R.id.time);
		wangguan_return.setOnClickListener(this);
		wancheng.setOnClickListener(this);
		chongzhi.setOnClickListener(this);
		// With no key listener the field cannot be typed into, so the expiry date is display-only.
		time.setKeyListener(null);
		//对界面进行显示数据
		SetData();
		
		
	}
	//对界面赋初始值
	private void SetData(){
		//对网关身份标识，到期时间
		if(!(bridgeNum==null||millis==null)){
			wangguanhao.setText(bridgeNum);
			Date date = new Date(Long.parseLong(millis));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String format = sdf.format(date);
			time.setText(format);
			Log.i("xml","时间：" +format);
		}else{
			time.setText("无时间请联系客服");
			chongzhi.setBackgroundColor(Color.GRAY);
			
		}
		}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wancheng:
			UpGateway();
			break;
		case R.id.chongzhi:
			if(!(bridgeNum==null||millis==null)){
				
			}else{
				
			}
			break;
		case R.id.wangguan_return:
			
			this.finish();
			break;
		
		default:
			break;
		}
	}
	
	
	//对本地网关进行更新,本地网关拿出来也进行更新,网关更新成功后会返回0
	private void UpGateway(){
		bridge = wangguanhao.getText().toString();
		// An empty field is turned into null so that clearing the number maps onto the null cases
		// below.
		if(bridge.equals("")){
			bridge=null;
		}
		 // These are the credentials LandActivity stores in the "user" preferences after a
		 // successful login. Empty strings are used when they are absent.
		 SharedPreferences sharedPreferences = this.getSharedPreferences("user",Context.MODE_PRIVATE);
		 String name = sharedPreferences.getString("username", "");
			String pwd = sharedPreferences.getString("password", "");
			list=new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("username", name));
		 	list.add(new BasicNameValuePair("password", pwd));
		 	list.add(new BasicNameValuePair("deviceid", device_id));
		 	// In the clear case this value is null.
		 	list.add(new BasicNameValuePair("bridgenum", bridge));
		 	
		 	// Decision table, old number versus typed number. Two different values: post. Equal
		 	// values: nothing happens, for example "1001" unchanged. Old present and field
		 	// cleared: confirm first. No old number and a new one typed: post. Both empty: prompt
		 	// toast.
		 	if(!(bridgeNum==null||bridge==null)){
				if(!bridgeNum.equals(bridge)){
					NetWork(list);
				}
			}else if(bridgeNum!=null&&bridge==null){
				Dialog();
			}else if(bridgeNum==null&&bridge!=null){
				NetWork(list);
			}else{
				Toast.makeText(this,R.string.qingshuruwangguan,Toast.LENGTH_LONG).show();
			}
		 	
	}

	/**
	 * The dialog cannot be cancelled by touch or back, so the user must press one of its buttons.
	 * Confirm posts the already-built list and swaps the buttons for a progress view. The dialog
	 * then stays until the worker in NetWork dismisses it.
	 */
	public void Dialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.devicessettingdailog, null);
		builder.setView(view);
		builder.setCancelable(false);
		create = builder.create();
		create.show();
		//对话框中的控件
		final TextView tishi=(TextView) view.findViewById(R.id.textView2);
		tishi.setText(R.string.niquedingyaojiechuwangguan);
		final Button queren = (Button) view.findViewById(R.id.queren);
		final Button quxiao=(Button) view.findViewById(R.id.quxiao);
		final TextView lintishi=(TextView) view.findViewById(R.id.textView3);
		final ProgressBar progressBar=(ProgressBar) view.findViewById(R.id.progressBar1);
		queren.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetWork(list);
				lintishi.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				tishi.setVisibility(View.GONE);
				queren.setVisibility(View.GONE);
				quxiao.setVisibility(View.GONE);
			}
		});
		quxiao.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				create.dismiss();
				
			}
		});
	}
	//进行本地网关修改和替换数据的上传
	public void NetWork(final List<NameValuePair> list){
		new Thread(){
			public void run() {
				//更新网关的post的结果number
				String NewGatewayNumPost = UpdateDeviceBridgeNum.doPost(list, "https://www.app-server.example/update_device_bridgenum");
				Log.i("xml","doPost"+NewGatewayNumPost);
				try {
					// This reply is recognised by its text before any JSON parsing. Every other
					// reply must carry an integer "err", where 0 means success.
					if(NewGatewayNumPost.contains("网关已经绑定设备，无法绑定新设备")){
						mhHandler.sendEmptyMessage(3);
			}else{
				JSONObject jsonObject = new JSONObject(NewGatewayNumPost);
				int code = jsonObject.getInt("err");
				if(code==0){
					mhHandler.sendEmptyMessage(1);
				}else{
					mhHandler.sendEmptyMessage(2);
					}
			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// create is still null when NetWork was called directly without Dialog ever being
				// shown.
				if(create!=null){
					create.dismiss();
				}
					}
		}.start();		
	}

}
