/*
 * Test harness, not app code: the part of the Android host that Robolectric leaves out. Robolectric
 * only records startService/stopService; idle() runs what the app asked for, as the system would:
 * one instance per service class (created on the first start, given each later start, destroyed on
 * stopService or stopSelf), while it delivers the stand-in locks' advertisements and the main
 * looper's work, until the main looper is idle and no thread the test started runs app code any more.
 */
package lockstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

public class StartedServices {
	private static final Pattern APP_CODE = Pattern.compile("(activitypager|adapter|analyze|ble|bluetoothbroadcast|db|entity|firmware"
			+ "|manage|model|network|raldator|tasks|until|webclient|pulltorefreshlistview|lockstub)\\.|com\\.example\\.evvoro\\.|cn\\.com\\.evvoro\\.");
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static Application app;
	private static int startId;
	/** Threads up to this id were started before the running test: leftovers of earlier tests. */
	private static long since;
	private static Application sinceApp;

	/** Called when a test sets up its lock, and by idle(): from then on the test's own threads count. */
	static void mark() {
		if (sinceApp == RuntimeEnvironment.getApplication()) return;
		sinceApp = RuntimeEnvironment.getApplication();
		for (Thread thread : Thread.getAllStackTraces().keySet()) since = Math.max(since, thread.getId());
	}

	public static void idle() throws InterruptedException {
		idleUntil(() -> false);
	}

	/** As idle(), but returns as soon as done holds between two tasks (for an app that stops only when its screen closes). */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		mark();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		for (int calm = 0; calm < 3 && !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the app is still busy after 60 s");
			boolean worked = !looper.isIdle();
			if (worked) looper.runOneTask(); // one at a time: a stop may come between two tasks
			worked |= services() | StandInLock.advertise();
			if (worked) {
				calm = 0;
			} else {
				calm = appThreadRunning() ? 0 : calm + 1;
				Thread.sleep(2);
			}
		}
	}

	private static boolean services() {
		if (app != RuntimeEnvironment.getApplication()) { // a new test
			app = RuntimeEnvironment.getApplication();
			running.clear();
		}
		ShadowApplication host = shadowOf(app);
		boolean any = false;
		for (Intent intent; (intent = host.getNextStoppedService()) != null; any = true) {
			ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		for (Intent intent; (intent = host.getNextStartedService()) != null; any = true) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				try {
					running.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				} catch (ClassNotFoundException e) {
					throw new AssertionError("no service class " + name, e);
				}
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		running.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
		return any;
	}

	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread() || thread.getKey().getId() <= since) continue;
			for (StackTraceElement frame : thread.getValue()) {
				if (APP_CODE.matcher(frame.getClassName()).lookingAt()) return true;
			}
		}
		return false;
	}
}
