package testsupport;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * A Bluetooth adapter that turns on as a phone's does: enable() returns at once with the adapter
 * still turning on; it is on, and says so with ACTION_STATE_CHANGED, once the main looper runs.
 * Until then it scans for nothing (Robolectric's own adapter scans while off).
 * Use with @Config(shadows = BluetoothTurningOn.class).
 */
@Implements(BluetoothAdapter.class)
public class BluetoothTurningOn extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        setState(BluetoothAdapter.STATE_TURNING_ON);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getState() != BluetoothAdapter.STATE_TURNING_ON) return; // turned off meanwhile
            setState(BluetoothAdapter.STATE_ON);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean isBleScanAlwaysAvailable() {
        return false;
    }
}
