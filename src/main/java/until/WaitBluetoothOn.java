/*
 * Registers itself for adapter state broadcasts on start. On the first STATE_ON it unregisters and
 * runs the callback once. The waiting flag keeps registering and unregistering paired.
 */
package until;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * BluetoothAdapter.enable() 是异步的：蓝牙还没打开时，等它打开后再做（扫描）。
 */
public class WaitBluetoothOn extends BroadcastReceiver {

	private final Context context;
	private final Runnable then;
	private boolean waiting; // 在等蓝牙打开

	public WaitBluetoothOn(Context context, Runnable then) {
		this.context = context;
		this.then = then;
	}

	/** 开始等；已在等时不再登记 */
	public void start() {
		if (!waiting) {
			waiting = true;
			context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}
	}

	/** 不再等（服务结束时） */
	public void stop() {
		if (waiting) {
			waiting = false;
			context.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		// Intermediate states such as turning on are ignored; a missing state extra reads as 0,
		// which is not STATE_ON.
		if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
			stop();
			then.run();
		}
	}
}
