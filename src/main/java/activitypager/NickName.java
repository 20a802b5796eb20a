/*
 * Is the registration step where a nickname is chosen. It receives "code" and "username" from the
 * previous screen and prefills the field from the username. Next passes code, username and the
 * typed nickname to EndRegister and then closes this screen.
 */
package activitypager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

public class NickName extends Activity implements View.OnClickListener{
	
	private ImageView nicname_return;
	
	private Button Nextstep;
	
	private EditText nicname;
	
	
	private String code;
	
	
	private String username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.niename);
		Intent intent=this.getIntent();
		 code=intent.getStringExtra("code");
		 // toString throws NullPointerException when the "username" extra is absent, so the caller
		 // must supply it.
		 username=intent.getStringExtra("username").toString();
		init();
	}
	
	private void init() {
		nicname_return=(ImageView) findViewById(R.id.nicname_return);
		Nextstep=(Button) findViewById(R.id.Nextstep);
		nicname=(EditText) findViewById(R.id.Name);
		Nextstep.setOnClickListener(this);
		nicname_return.setOnClickListener(this);		
		SetValue();
	}
	
	// suggests the last four characters of the e-mail name or phone number as nickname
	private void SetValue() {
		if(username.contains("@")){
			String[] split=username.split("@");
			// Takes the last four characters before "@", e.g. "abcdef@x" gives "cdef"; Math.max
			// clamps short names, so "ab@x" gives "ab".
			String substring = split[0].substring(Math.max(0, split[0].length()-4),split[0].length());
			nicname.setText(substring.toString());
		}else if(username!=null){
			// Only an 11-character name without "@" is prefilled, e.g. an 11-digit number gives
			// its last four digits; other lengths leave the field empty.
			if(username.length()==11){
				int length=username.length();
				nicname.setText(username.subSequence((length-4) , length));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nicname_return:
			finish();
			break;
		case R.id.Nextstep:
			String name=nicname.getText().toString();
			// An empty field is rejected with a toast; a nickname of only spaces still passes.
			if(name!=null&&!name.equals("")){
				Intent mIntent =new Intent(NickName.this, EndRegister.class);
				mIntent.putExtra("code", code);
				mIntent.putExtra("username",username);
				mIntent.putExtra("nickname", name);
				startActivity(mIntent);
				// Finishing here means going back from EndRegister skips this screen.
				finish();
			}else{
				Toast.makeText(NickName.this, R.string.ningchengbunengweikong, Toast.LENGTH_LONG).show();
			}	
			break;
		default:
			break;
		}
	}
}
