/*
 * The start command (README): starts the lock cloud stand-in (stubs/cloud), launches the manifest's
 * launcher activity under Robolectric, which creates network.MyApplication as the manifest says, and
 * prints what each screen shows. It logs in with a demo account on the stub to show the main screen
 * too. It asserts nothing; run it with
 *   mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloud.LockCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		int port = LockCloud.start();
		LockCloud.addUser("demo01", "demo1234", "演示用户");
		LockCloud.addLock("LOCK01", "00112233445566778899aabbccddeeff", 201, "demo01", "前门");
		System.out.println("云端替身已在 127.0.0.1:" + port + " 启动；演示账号 demo01 / demo1234");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity land = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		print(land);

		((EditText) land.findViewById(cn.com.evvoro.main.R.id.user)).setText("demo01");
		((EditText) land.findViewById(cn.com.evvoro.main.R.id.pwd)).setText("demo1234");
		land.findViewById(cn.com.evvoro.main.R.id.land).performClick();
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			next = shadowOf(land).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("登录没有回应");
			return;
		}
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		print(main);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + " ==");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "(" + text.getHint() + ")" : "";
			if (shown.length() > 0) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
			}
		} else if (view.getContentDescription() != null) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
