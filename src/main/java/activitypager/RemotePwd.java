/*
 * Shows a device's web page in a WebView, with the "Gatewayid" extra forming the path and the
 * stored username and password appended as URL-encoded query parameters. A progress dialog opens
 * when each page starts and closes when it finishes. The add button opens AddLongPwd for the same
 * "device_id" extra.
 */
package activitypager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.com.evvoro.main.R;

public class RemotePwd extends Activity implements View.OnClickListener {
	private ImageView returnView;
	private ImageView and;
	private WebView webView;
	private ProgressDialog pd;
	private String id;
	private String device_id;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotepwd);
		Intent intent = getIntent();
		device_id = intent.getStringExtra("device_id");
		id = intent.getStringExtra("Gatewayid");
		Log.i("xml", "id" + id);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// init runs in onStart, so the views, listeners and page load are set up again each time
		// the activity returns to the foreground, for example after AddLongPwd closes.
		init();
	}

	private void init() {
		returnView = (ImageView) findViewById(R.id._return);
		and = (ImageView) findViewById(R.id.and);
		webView = (WebView) findViewById(R.id.webView);
		returnView.setOnClickListener(this);
		and.setOnClickListener(this);
		SetWebView();
		webView.setWebViewClient(new WebViewClient() {
			// Returning false lets this WebView load the link itself instead of handing it to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 当点击链接时,希望覆盖而不是打开新窗口
				return false; // 返回true,代表事件已处理,事件流到此终止
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A new dialog is created on every page start, and pd keeps only the latest, which
				// is the one onPageFinished dismisses.
				pd = new ProgressDialog(RemotePwd.this, R.style.PDTheme);
				pd.setTitle(getString(R.string.zhengzaijiazai));
				pd.setMessage(getString(R.string.qingshaodeng));
				// 设置可以按键盘上的“Back”按键取消
				pd.setCancelable(true);
				pd.setIndeterminate(true);
				pd.show();
				// 设置标题下分割线的颜色
				int dividerId = pd.getContext().getResources()
						.getIdentifier("android:id/titleDivider", null, null);
				View divider = pd.findViewById(dividerId);
				if (divider != null) {
					divider.setBackgroundColor(getResources().getColor(
							R.color.theme));
				}
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				if (pd != null) {
					pd.dismiss();
				}
				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._return:
			finish();
			break;
		case R.id.and:
			Intent intent = new Intent(RemotePwd.this, AddLongPwd.class);
			intent.putExtra("device_id", device_id);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	public void SetWebView() {
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Empty strings are the defaults. Uri.encode escapes characters such as "&" or spaces so
		// they cannot split the query.
		String name = sharedPreferences.getString("username", "");
		String pwd = sharedPreferences.getString("password", "");
		WebSettings settings = webView.getSettings();
		// JavaScript is enabled so scripts on the loaded device page can run.
		settings.setJavaScriptEnabled(true);
		webView.loadUrl("https://203.0.113.10/app/gongyu/device" + "/" + id
				+ "?username=" + Uri.encode(name) + "&password=" + Uri.encode(pwd));
	}
}
