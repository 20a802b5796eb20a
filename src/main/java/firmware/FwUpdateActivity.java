/*
 * 固件空中升级（OAD）界面，由 DownloadFirmwareActivity 的升级按钮打开。读出下载到 /sdcard/<typecode>.bin
 * 的镜像（其头在第 4 字节起：版本<<1、以 4 字节为单位的长度、uid），扫描并连接名为设备 ID 的锁，读 OAD 服务的
 * IDENTITY 显示锁的当前镜像。开始后把镜像头写到 IDENTITY，再按 [块号 2 字节小端][16 字节] 逐块写到 BLOCK，
 * 每块写完的回调里发下一块并更新进度；最后一块写完后再读 IDENTITY，锁报出的版本与镜像一致即升级成功，
 * 由 UpdateDeviceVersioinTask 把新版本报给服务器。
 */
package firmware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ble.BleDefinedUUIDs;
import cn.com.evvoro.main.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import tasks.UpdateDeviceVersioinTask;

@SuppressLint({ "NewApi", "SdCardPath" })
public class FwUpdateActivity extends Activity {
	// Image bytes per BLOCK write; each write is 18 bytes, the 2-byte block number followed by
	// these 16.
	private static final int BLOCK_SIZE = 16;

	private TextView mTarget, mFile, mInfo;
	private ProgressBar mProgress;
	private Button mStart;

	private String mDeviceId, mDeviceName, mTypeCode;
	private byte[] mImage; // 下载的镜像，没有时为 null
	private int mBlock, mBlocks; // 下一块的块号、总块数
	// True from the Start press until success or failure; it decides whether an IDENTITY read is
	// the first look at the lock or the check after programming, and whether a disconnect counts
	// as a failure.
	private boolean mProgramming;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	// Both are set only in onServicesDiscovered; Start stays disabled until the first IDENTITY
	// read succeeds, so startProgramming never sees them null.
	private BluetoothGattCharacteristic mIdentify, mBlockChar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fwupdate);
		mTarget = (TextView) findViewById(R.id.tw_target);
		mFile = (TextView) findViewById(R.id.tw_file);
		mInfo = (TextView) findViewById(R.id.tw_info);
		mProgress = (ProgressBar) findViewById(R.id.pb_progress);
		mStart = (Button) findViewById(R.id.btn_start);

		mDeviceId = getIntent().getStringExtra(DownloadFirmwareActivity.EXTRAS_DEVICE_ID);
		mDeviceName = getIntent().getStringExtra(DownloadFirmwareActivity.EXTRAS_DEVICE_NAME);
		mTypeCode = getIntent().getStringExtra(DownloadFirmwareActivity.EXTRAS_DEVICE_TYPECODE);
		// Example: typecode "123" becomes "0123", while "12" gets only one zero and becomes "012".
		if (mTypeCode.length() <= 3) { // 与下载时的文件名一致
			mTypeCode = "0" + mTypeCode;
		}
		loadImage();

		mStart.setEnabled(false); // 读到锁的当前镜像后才能开始
		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgramming();
			}
		});
		mInfo.setText("正在连接设备…");
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// The scan runs until a device with a matching name is seen or the activity is destroyed.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	// Any read error is only logged; the size check below decides whether the bytes are kept.
	private void loadImage() {
		File file = new File("/sdcard/" + mTypeCode + ".bin");
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			mImage = new byte[(int) file.length()];
			in.readFully(mImage);
			in.close();
		} catch (IOException e) {
			Log.i("xml", "读取镜像失败：" + e);
		}
		// 头里的长度与文件不符的不是完整的镜像
		if (mImage == null || mImage.length < 12 || word(mImage, 6) * 4 != mImage.length) {
			// The length word at bytes 6-7 counts 4-byte units, so a 4096-byte file must carry
			// 1024 there; the 12-byte minimum also guarantees that bytes 4 to 11 exist for the
			// header copy in startProgramming.
			mImage = null;
			mFile.setText(R.string.no_image);
		} else {
			mFile.setText(getString(R.string.new_image) + describe(mImage, 4));
		}
	}

	// Reads an unsigned 16-bit little-endian value. Masking with 0xff stops sign extension, so
	// bytes 0x34, 0x12 give 0x1234, and 0xff, 0xff give 65535 rather than -1.
	private static int word(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	// Bit 0 of the version word picks image A or B and the remaining bits are the version: a word
	// of 7 reads as version 3 (B), and a length word of 256 reads as 1024 bytes.
	private static String describe(byte[] header, int at) {
		int ver = word(header, at);
		return "版本 " + (ver >> 1) + "（" + ((ver & 1) == 0 ? "A" : "B") + "），" + word(header, at + 2) * 4 + " 字节";
	}

	private void startProgramming() {
		if (mImage == null) {
			Toast.makeText(this, R.string.no_image_sel, Toast.LENGTH_SHORT).show();
			return;
		}
		mProgramming = true;
		mStart.setEnabled(false);
		mInfo.setText(R.string.prog_ogoing);
		mBlock = 0;
		// Rounds up: a 1000-byte image gives (1000 + 15) / 16 = 63 blocks, the last holding only 8
		// bytes.
		mBlocks = (mImage.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		mIdentify.setValue(Arrays.copyOfRange(mImage, 4, 12)); // 头写完的回调里开始发块
		mBluetoothGatt.writeCharacteristic(mIdentify);
	}

	private void writeBlock() {
		byte[] block = new byte[2 + BLOCK_SIZE];
		// The block number goes out low byte first, so block 300 is sent as 0x2c, 0x01.
		block[0] = (byte) mBlock;
		block[1] = (byte) (mBlock >> 8);
		int at = mBlock * BLOCK_SIZE;
		// The last block copies only the bytes that remain, leaving the rest of its 16 as zero.
		System.arraycopy(mImage, at, block, 2, Math.min(BLOCK_SIZE, mImage.length - at));
		mBlockChar.setValue(block);
		mBluetoothGatt.writeCharacteristic(mBlockChar);
		// mBlock is advanced before the percentage is taken, and multiplied before dividing, so
		// with 63 blocks the first write shows 1 and the last shows 100.
		final int percent = 100 * ++mBlock / mBlocks;
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setProgress(percent);
			}
		});
	}

	// GATT callbacks arrive off the main thread, so every view update made from them goes through
	// runOnUiThread.
	private void show(final TextView view, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.setText(text);
			}
		});
	}

	// Clearing the flag means a later disconnect or IDENTITY read is no longer treated as part of
	// this attempt.
	private void fail(String why) {
		mProgramming = false;
		show(mInfo, "升级失败：" + why);
	}

	// 扫描到名为设备 ID 的锁即连接
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results can still arrive after stopLeScan; the null check keeps a second match from
			// opening another connection.
			if (mBluetoothGatt == null && mDeviceId.equals(device.getName())) {
				mBluetoothAdapter.stopLeScan(this);
				mBluetoothGatt = device.connectGatt(FwUpdateActivity.this, false, mGattCallback);
			}
		}
	};

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A disconnect while not programming is ignored and leaves the last message on screen.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && mProgramming) {
				fail("连接断开");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService oad = gatt.getService(BleDefinedUUIDs.Service.OAD);
			if (status != BluetoothGatt.GATT_SUCCESS || oad == null) {
				show(mInfo, "该设备不支持固件升级");
				return;
			}
			mIdentify = oad.getCharacteristic(BleDefinedUUIDs.Characteristic.IDENTITY);
			mBlockChar = oad.getCharacteristic(BleDefinedUUIDs.Characteristic.BLOCK);
			// This first read is handled with mProgramming false, so it only shows the lock's
			// image and enables Start.
			gatt.readCharacteristic(mIdentify);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			final byte[] header = characteristic.getValue();
			// At least 4 bytes are needed because describe reads two words from offset 0.
			if (status != BluetoothGatt.GATT_SUCCESS || header == null || header.length < 4) {
				fail("读取镜像头失败");
				return;
			}
			show(mTarget, getString(R.string.cur_image) + describe(header, 0));
			if (!mProgramming) {
				show(mInfo, "已连接");
				runOnUiThread(new Runnable() {
					public void run() {
						mStart.setEnabled(true);
					}
				});
			} else if (word(header, 0) >> 1 == word(mImage, 4) >> 1) { // 锁报出的新版本
				// The comparison drops the A/B bit, so only the version number has to match the
				// downloaded image.
				mProgramming = false;
				show(mInfo, "升级成功");
				// The version upload runs on its own thread with the username and password stored
				// under the "user" preferences, and passes the zero-padded typecode.
				SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
				new Thread(new UpdateDeviceVersioinTask(FwUpdateActivity.this, sp.getString("username", ""),
						sp.getString("password", ""), mDeviceId, mDeviceName, "" + (word(header, 0) >> 1), mTypeCode)).start();
			} else {
				fail("锁的版本未改变");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// This handles both the header write and every block write. After the header, mBlock
			// is 0, so block 0 goes next. A failed status ends the chain because nothing further
			// is written.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				fail("锁拒绝了写入");
			} else if (mBlock < mBlocks) {
				writeBlock();
			} else {
				// Reached once mBlock equals mBlocks, that is, after the last block's write has
				// been acknowledged.
				gatt.readCharacteristic(mIdentify); // 读锁装好后的版本
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan that is still running because no matching lock was found.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (mBluetoothGatt != null) {
			// mBluetoothGatt is null when no connection was ever opened, so only an opened client
			// is disconnected and closed.
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}
}
