/*
 * Checks whether Bluetooth is on and starts the system prompt that asks the user to turn it on,
 * both through the Activity given at construction.
 */
package fensanix.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

public class BluetoothUtil {
	private static final int ENABLE_BT_REQUEST_ID = 1;
	Activity context;

	public BluetoothUtil(Activity context) {
		this.context = context;
	}

	/** 判断蓝牙打开状态 */
	public boolean isBtEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null) {
				return mBluetoothAdapter.isEnabled();
			}
		}
		// A missing Bluetooth service or a missing adapter counts as off.
		return false;
	}

	/** 打开蓝牙 */
	public void enableBluetooth() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The user's answer comes back to the Activity's onActivityResult with request code 1.
		context.startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
	}
}
