/*
 * Lists a device's common passwords and lets the user delete one or go to the screen that adds
 * one. The names and numbers come from a single intent string that is split into two parallel
 * lists, which stay aligned by index. Confirming a deletion starts CommonPasswordManagerServiceer
 * with the password number and removes both list entries locally. The service is stopped when the
 * activity is destroyed.
 */
package activitypager;

import adapter.SettingAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import raldator.CommonPasswordManagerServiceer;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

public class DevicesSettingUp extends Activity implements OnClickListener {

	private ImageView device_stting_return, device_add_pwdname;
	private ListView device_listview;
    private String device_id;
    private SettingAdapter adapter;
    private List<String> listname,listnum;
    private int num;
    /**
     * One Intent is reused for every deletion, so each startService call sends the extras last put
     * on it.
     */
    private Intent mIntent;//操作蓝牙密码的服务intent
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicessettingup);
		  /*
		   * 初始化设置与删除用户蓝牙密码的服务
		   */
		mIntent=new Intent(this,CommonPasswordManagerServiceer.class);
		device_id=getIntent().getStringExtra("device_id");
		init();
	}

	private void init() {
		device_stting_return = (ImageView) findViewById(R.id.device_stting_return);
		device_add_pwdname = (ImageView) findViewById(R.id.device_add_pwdname);
		device_listview = (ListView) findViewById(R.id.device_listview);

		device_add_pwdname.setOnClickListener(this);
		device_stting_return.setOnClickListener(this);
		ListViewClick();
		 GetData();
	}

	private void GetData() {
		String stringExtra=null;
		try {
			 stringExtra = getIntent().getStringExtra("list");
			
		} catch (Exception e) {
			Toast.makeText(DevicesSettingUp.this, R.string.dangqianmeiyoumima, Toast.LENGTH_LONG).show();
		}
		
		if (stringExtra!=null) {
			
			// Drops the first and last characters, then splits on commas. For example "[a, 1, b,
			// 2]" becomes a, " 1", " b", " 2"; the first loop collects " 2" and " 1" into listnum
			// and the second collects " b" and a into listname, so the pairs stay aligned in
			// reverse order.
			String sub = stringExtra.subSequence(1, stringExtra.length() - 1).toString();
			String [] split = sub.split(",");
			 listname = new ArrayList<String>();
			 listnum = new ArrayList<String>();
			for (int i = split.length-1; i >0; i--,i--) {
				listnum.add(split[i]);
				
			}
			for (int i = split.length-1; i >0; i--) {
				 i--;
				listname.add(split[i]);
				
			}
			 adapter=new SettingAdapter(DevicesSettingUp.this, listname);
			 device_listview.setAdapter(adapter);
		} else {
			 listname = new ArrayList<String>();
			// Placeholder row with no matching number; the click handler compares against this
			// exact text.
			listname.add("没有常用密码请点击右上角添加");
			adapter=new SettingAdapter(DevicesSettingUp.this, listname);
			 device_listview.setAdapter(adapter);
			 adapter.notifyDataSetChanged();
		}
	}

	/**
	 * ListView 的点击事件
	 */
	public void ListViewClick() {         
		device_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 占位提示项没有对应的密码编号，不可删除
				if(!listname.get(0).equals("没有常用密码请点击右上角添加")
						&& listnum != null && !listnum.isEmpty()){
				 // The row id is used as an index into both listname and listnum.
				 num = (int)id;
				Dialog();
				}
			}
		});
		
		
	}

	
	   public void Dialog(){
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(DevicesSettingUp.this);
				View view = LayoutInflater.from(this).inflate(R.layout.devicessettingdailog, null);
				builder.setView(view);
				builder.setCancelable(false);// 返回按钮不能用
				final AlertDialog create = builder.create();
				create.show();
				Button queren=(Button) view.findViewById(R.id.queren);
				Button quxiao=(Button) view.findViewById(R.id.quxiao);
		    		queren.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							DeletePwd();
							create.dismiss();
						}
					});
		    		quxiao.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							create.dismiss();
						}
					});
		    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_stting_return:
			finish();
			break;

		case R.id.device_add_pwdname:
			Intent intent = new Intent(DevicesSettingUp.this,AddCommonPassword.class);
			intent.putExtra("device_id", device_id);
			startActivity(intent);
			
			break;

		default:
			break;
		}

	}
    /**
     * 删除设备上的用户密码
     */
    public void DeletePwd(){
    	    	
   	 mIntent.putExtra("value", 1);
	 // Spaces are stripped because the split leaves a leading space on each number, e.g. " 2"
	 // parses as 2.
	 int numb = Integer.parseInt(listnum.get(num).replace(" ", ""));
		mIntent.putExtra("Delete",numb);
		startService(mIntent);
		listname.remove(num);
		listnum.remove(num);
		// After the last password is removed, this different placeholder is shown; clicks on it
		// are blocked by the empty-listnum check.
		if(listname.size()==0){
			listname.add("密码被全部删除,请点击右上角添加");
			
		}
		adapter.notifyDataSetChanged();
    }
    @Override
  	protected void onDestroy() {
	  
  		super.onDestroy();
  		// Stops the password service started by DeletePwd.
  		stopService(mIntent);
  	}
}
