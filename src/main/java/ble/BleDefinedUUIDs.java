/*
 * Holds the Bluetooth UUID constants used for this app's BLE work, grouped into characteristics, a
 * descriptor and services. Except for the OAD ones (IDENTITY, BLOCK, Service.OAD), each is a 16-bit
 * value placed into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
package ble;

import java.util.UUID;

public class BleDefinedUUIDs {

		/**
	 * See Bluetooth SIG and Bluetooth URLs for details
	 */
	public static class Characteristic {
		
		/**
		 * These four are standard Bluetooth SIG characteristic numbers: 0x2A37, 0x2A29, 0x2A24 and
		 * 0x2A26. For example, 0x2A37 expands to 00002a37-0000-1000-8000-00805f9b34fb.
		 */
		public final static UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
		public final static UUID MANUFACTURER_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
		public final static UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
		public final static UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
		
		/**
		 * These are also SIG assigned numbers; 0x2A19 is the standard Battery Level
		 * characteristic.
		 */
		public final static UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
		public final static UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
		public final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		
		/**
		 * These use values in the 0xFFF1–0xFFF8 range beside the Slock service value 0xFFF0. No
		 * constant is defined for 0xFFF7.
		 */
		public static final UUID PAIRING = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
		public static final UUID KEY_RECEIVED = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
		public static final UUID ONOFF_COMMAND = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
		public static final UUID TOKEN = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
		
		public static final UUID BATTERY = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
		public static final UUID KEY_ID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
		public static final UUID CATEGORY = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");

		//PW
		public static final UUID PW_WRITE = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb"); 		
		/**
		 * The PW group takes consecutive values from 0xFF21 to 0xFF27, in the order write, read,
		 * count, delete, then temporary generate, read and count.
		 */
		public static final UUID PW_READ = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");      
		public static final UUID PW_NUM = UUID.fromString("0000ff23-0000-1000-8000-00805f9b34fb");
		public static final UUID PW_DELETE = UUID.fromString("0000ff24-0000-1000-8000-00805f9b34fb");
		public static final UUID PW_TEMP_GEN = UUID.fromString("0000ff25-0000-1000-8000-00805f9b34fb");  	
		public static final UUID PW_TEMP_READ = UUID.fromString("0000ff26-0000-1000-8000-00805f9b34fb");  	
		public static final UUID PW_TEMP_NUM = UUID.fromString("0000ff27-0000-1000-8000-00805f9b34fb");  	
		/**
		 * The OAD (firmware update) characteristics are not built on the Bluetooth base UUID; they
		 * are full 128-bit values: IDENTITY takes the image header, BLOCK the image blocks.
		 */
		public static final UUID IDENTITY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000"); 
		public static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
		
	}

	public static class Descriptor {
		/**
		 * 0x2902 is the standard Client Characteristic Configuration descriptor. A client writes
		 * it to turn on notifications or indications for a characteristic.
		 */
		public static final UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	}
	
	public static class Service {
		
		/**
		 * 0x180D is the SIG Heart Rate service, which holds HEART_RATE_MEASUREMENT.
		 */
		public static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
		
		/**
		 * The 0xFFF0 service value sits just below the 0xFFF1–0xFFF8 characteristic values defined
		 * above.
		 */
		public static final UUID Slock = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

		/** The OAD service, which holds IDENTITY and BLOCK. */
		public static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
		
	}
	
}
