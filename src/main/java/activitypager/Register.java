/*
 * Drives both account registration and password recovery by verification code, with the "title"
 * extra choosing the mode and also serving as the screen title. Tapping the code field requests a
 * code: in registration mode it sends a timestamped sign, and in recovery mode only the username.
 * The next-step button posts the username and the typed code for checking. Each request runs on a
 * background thread and reports to mHandler by message code, which dismisses the loading dialog,
 * shows toasts, starts the countdown, or opens the next screen carrying code and username.
 */
package activitypager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evvoro.main.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.SendYanZhengMa;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import until.JudGmentNetwork;
import until.MD5Util;

public class Register extends Activity implements View.OnClickListener {
	private ImageView register_return;
	private EditText name;
	private EditText yanzhengma;
	private Button Nextstep;
	private String stringExtra;
	private TextView title;
	private TextView time;
	/**
	 * Set to true by timer(); once set, GetYanZhengMa only shows a toast, and nothing in this
	 * class sets it back to false.
	 */
	private boolean lockSync = false;
	private String code;
	private String username;
	private LinearLayout lin_huoqu;
	private AlertDialog create;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
	}

	private void init() {
		register_return = (ImageView) findViewById(R.id.register_return);
		name = (EditText) findViewById(R.id.name);
		yanzhengma = (EditText) findViewById(R.id.yanzhengma);
		Nextstep = (Button) findViewById(R.id.Nextstep);
		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.time);
		// The countdown view starts hidden.
		time.setVisibility(View.GONE);
		lin_huoqu = (LinearLayout) findViewById(R.id.lin_huoqu);
		register_return.setOnClickListener(this);
		yanzhengma.setOnClickListener(this);
		Nextstep.setOnClickListener(this);
		lin_huoqu.setOnClickListener(this);
		stringExtra = getIntent().getStringExtra("title");
		title.setText(stringExtra);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_return:
			finish();
			break;
		case R.id.Nextstep:
			Setverification();
			break;
		case R.id.yanzhengma:
			// A code is requested only while the field still shows its initial prompt, in Chinese
			// or in English. After a successful request the hint is replaced, so later taps do
			// nothing.
			if (yanzhengma.getHint().toString().equals("点击获取验证码")
					|| yanzhengma.getHint().toString()
							.equals("Click to get verification code")) {
				GetYanZhengMa();
			}
			break;

		default:
			break;
		}
	}

	private void Setverification() {
		final List<NameValuePair> list = new ArrayList<>();
		boolean isNetworkAvailable = JudGmentNetwork
				.isNetworkAvailable(Register.this);
		if (isNetworkAvailable == true) {
			username = name.getText().toString();
			code = yanzhengma.getText().toString();
			if (username != "" && username != null) {
				if (code != "" && code != null) {
					// The username must be longer than 5 characters and the code exactly 4. For
					// example, "13912345678" with "1234" passes, while a 3-digit code gets the
					// same error toast as the checks above.
					if (username.length() > 5 && code.length() == 4) {
						list.add(new BasicNameValuePair("username", username));
						list.add(new BasicNameValuePair("code", code));
						new Thread() {
							public void run() {
								String strurl = "https://www.device-vendor.example/verify_account";
								String post = SendYanZhengMa.doPost(list,
										strurl);
								try {
									JSONObject js = new JSONObject(post);
									int status = js.getInt("status");
									// Status 1 leads to message 5, which opens the next screen,
									// and status 0 leads to message 6. Any other status or a
									// JSONException posts no message.
									if (status == 1) {
										// 跳转到下一页面
										mHandler.sendEmptyMessage(5);

									} else if (status == 0) {
										// 验证码错误的提示
										mHandler.sendEmptyMessage(6);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.i("xml", "post11111" + post);
							};
						}.start();

					} else {
						Toast.makeText(Register.this, R.string.yonghumihuozheyanzhengmabuzhengque,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(Register.this, R.string.yonghumihuozheyanzhengmabuzhengque,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Register.this, R.string.yonghumihuozheyanzhengmabuzhengque,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Register.this, R.string.dangqianwangluobukeyong, Toast.LENGTH_LONG).show();
		}
	}

	private void GetYanZhengMa() {
		// lockSync is true once a countdown has started, so requests then fall through to the
		// toast at the end.
		if (lockSync == false) {
			final List<NameValuePair> list = new ArrayList<>();
			final String username = name.getText().toString();
			// Compares the mode title with the registration title; the other branch handles the
			// password-recovery title.
			if (stringExtra.equals("注册")) {
				// This check is stricter than the verification step: here the name needs more than
				// 6 characters.
				if (username != "" && username != null
						&& username.length() > 6) {
					// The phone pattern requires 11 digits starting with 1 and then 3, 5 or 8, so
					// "13912345678" matches. The second pattern is an e-mail address ending in 2–4
					// letters or 1–3 digits.
					String phoneRegex = "[1][358]\\d{9}";
					String qqRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
					if (username.matches(phoneRegex) || username.matches(qqRegex)) {
						Date dt = new Date();
						// Milliseconds since the epoch. The same value goes into the sign and into
						// the "timestamp" parameter, so both agree.
						Long time = dt.getTime();
						String sign = null;
						boolean isNetworkAvailable = JudGmentNetwork
								.isNetworkAvailable(Register.this);
						if (isNetworkAvailable == true) {
							try {
								String key = "YOUR_SIGN_KEY";
								sign = MD5Util.MD532Lower(key + time
										+ username + key);
							} catch (Exception e) {
								// If hashing throws, sign stays null and is still added to the
								// request.
								e.printStackTrace();
							}
							list.add(new BasicNameValuePair("username", username));
							list.add(new BasicNameValuePair("timestamp", time
									+ ""));
							list.add(new BasicNameValuePair("sign", sign));
							// Shown before the thread starts; mHandler dismisses it whichever
							// message arrives.
							Dialog();
							new Thread() {
								public void run() {
									String strurl = "https://www.device-vendor.example/api/user/sbaandroid";
									String post = SendYanZhengMa.doPost(list,
											strurl);
									try {
										JSONObject js = new JSONObject(post);
										int status = js.getInt("status");
										// Status 1 sends message 1 and status 0 sends message 0,
										// the already-registered case. Any other status or a parse
										// error sends message 4.
										if (status == 1) {
											mHandler.sendEmptyMessage(1);
										} else if (status == 0) {
											mHandler.sendEmptyMessage(0);
										} else {
											mHandler.sendEmptyMessage(4);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(4);
									}
									Log.i("xml", "post" + post);
								};
							}.start();
						} else {
							Toast.makeText(Register.this,
									R.string.dangqianwangluobukeyong, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Register.this, R.string.youxianghuozheshoujihaoyouwu,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Register.this, R.string.yonghumingbuzhengque,
							Toast.LENGTH_LONG).show();
				}
			} else if (stringExtra.equals("找回密码")) {
				if (username != "" && username != null
						&& username.length() > 6) {
					String phoneRegex = "[1][358]\\d{9}";
					String qqRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
					if (username.matches(phoneRegex) || username.matches(qqRegex)) {
						boolean isNetworkAvailable = JudGmentNetwork
								.isNetworkAvailable(Register.this);
						if (isNetworkAvailable == true) {
							// Recovery sends only the username, without a timestamp or sign.
							list.add(new BasicNameValuePair("username", username));
							Dialog();
							new Thread() {
								public void run() {
									String strurl = "https://www.device-vendor.example/submit_account_reset_pw";
									String post = SendYanZhengMa.doPost(list,
											strurl);
									try {
										JSONObject js = new JSONObject(post);
										int status = js.getInt("status");
										if (status == 1) {
											// 发送验证码成功
											mHandler.sendEmptyMessage(3);
										} else {
											// 用户名不存在，或应答出错
											mHandler.sendEmptyMessage(4);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(4);
									}
									Log.i("xml", "post" + post);
								};
							}.start();
						} else {
							Toast.makeText(Register.this, R.string.dangqianwangluobukeyong,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Register.this, R.string.youxianghuozheshoujihaoyouwu,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Register.this, R.string.yonghumingbuzhengque,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(Register.this, R.string.yanzhengmafasongchenggong, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Every message dismisses the current dialog first, including the per-second countdown ticks
	 * (what 2).
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (create != null) {
				create.dismiss();
			}
			if (msg.what == 1) {
				Toast.makeText(Register.this, R.string.huoquyanzhengmachenggong,
						Toast.LENGTH_LONG).show();
				// Swapping the hint disables the request branch in onClick, so the field now only
				// takes input.
				yanzhengma.setHint(R.string.qingshuruyanzhengma);
				yanzhengma.setEnabled(true);
				timer();
			} else if (msg.what == 0) {
				// 失败，此用户可能已经注册
				Toast.makeText(Register.this, R.string.huoquyanzhengmashibaiciyonghukenengyijingzhuce,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 2) {
				final int time = msg.arg1;
			} else if (msg.what == 3) {
				// 验证码发送成功
				Toast.makeText(Register.this, R.string.huoquyanzhengmachenggong,
						Toast.LENGTH_LONG).show();
				yanzhengma.setHint(R.string.qingshuruyanzhengma);
				timer();
			} else if (msg.what == 4) {
				// 验证码发送失败（用户名不存在，或应答出错）
				Toast.makeText(Register.this, R.string.huoquyanzhengmashibai,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 5) {
				// 跳转到下一页面
				if (stringExtra.equals("找回密码")) {
					// Recovery mode goes to EndRegister with the mode, code and username.
					// Registration goes to NickName instead. Both finish this screen, so Back does
					// not return here.
					Intent intent = new Intent(Register.this, EndRegister.class);
					intent.putExtra("v", "找回密码");
					intent.putExtra("code", code);
					intent.putExtra("username", username);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(Register.this, NickName.class);
					intent.putExtra("code", code);
					intent.putExtra("username", username);
					startActivity(intent);
					finish();
				}
			} else if (msg.what == 6) {
				Toast.makeText(Register.this, R.string.yanzhengmashibai, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Starts one background thread that posts what 2 once a second, with arg1 counting down from
	 * 300 to 0. That makes 301 messages over about five minutes, and the lockSync check keeps a
	 * second counter from starting.
	 */
	public void timer() {
		if (lockSync == false) {
			lockSync = true;
			new Thread() {
				public void run() {
					for (int i = 300; i >= 0; i--) {
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = i;
						mHandler.sendMessage(msg);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Each call replaces create, so mHandler dismisses only the most recent dialog.
	 */
	public void Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View inflate = LayoutInflater.from(this).inflate(
				R.layout.registerdailog, null);
		builder.setView(inflate);
		builder.setCancelable(false);
		create = builder.create();
		create.show();
	}
}
