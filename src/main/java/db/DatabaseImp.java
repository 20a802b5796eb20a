/*
 * Keeps an Android app's local SQLite copy of clients, devices, client–device key mappings, event
 * records and temporary passwords, in five tables. open builds the DbHelper and the writable
 * database that every other method reaches through ourDatabase, so open must run first and close
 * last. syncDevice and syncKey take lists from a server, add the rows that are missing, update
 * some existing rows, and then delete local mappings (and, in syncDevice, devices) that the lists
 * no longer hold. Mapping rows link a client email to a device id with a key type and a status,
 * and most device and client listings are built by scanning those rows. Single-value lookups
 * mostly return a fixed fallback when no row matches, while getDevice, getClient and
 * retrieveClientId return null.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

import model.Client;
import model.Device;
import model.Mapping;
import model.Password_Temp;
import model.Record;

/**
 * Only open, close and syncDevice are synchronized; every other method uses ourDatabase without a
 * lock, so threads sharing one instance must coordinate their own calls.
 */
public class DatabaseImp implements Database{

	private static final String DATABASE_NAME = "Client_db";
	private static final String DATABASE_TABLE_CLIENT = "ClientTable";
	private static final String DATABASE_TABLE_DEVICE = "DeviceTable";
	private static final String DATABASE_TABLE_MAPPING = "MappingTable";
	private static final String DATABASE_TABLE_RECORD = "RecordTable";
	private static final String DATABASE_TABLE_PASSWORD = "PasswordTable";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade at the next open, which drops and
	 * recreates all five tables, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 5;
	
	/**
	 * Auto-increment primary key in all five tables; no method here reads or writes it, so rows
	 * are found only by the value columns below.
	 */
	public static final String KEY_ROWID = "_num";
    /**
     * Start and expire times exist only in the mapping table and are nullable; only
     * save_ServerToDB and syncDevice write them, so mappings added by sendKey, createDevice or
     * syncKey hold null there.
     */
    public static final String KEY_STARTTIME = "_key_starttime";
	public static final String KEY_EXPIRETIME = "_key_expiretime";
    /**
     * Client id text; placeholder clients created during sync get a 32-character hex id from a
     * random UUID.
     */
    public static final String KEY_CLIENTID = "_client_id";
    public static final String KEY_CLIENTNAME = "_client_name";
    /**
     * Email is the value that links a mapping row to a client row; there is no foreign key, so the
     * link holds only while both rows carry the same text.
     */
    public static final String KEY_CLIENTEMAIL = "_client_email"; 
    
    /**
     * Device id column shared by the device, mapping, record and password tables; cross-table
     * lookups and deletes match on this value.
     */
    public static final String KEY_DEVICEID = "_device_id";
    public static final String KEY_DEVICENAME = "_device_name";
    public static final String KEY_DEVICEKEY = "_device_key";
    /**
     * Auto-connect flag stored as TEXT; getDevice parses it with Integer.parseInt and
     * getAutoDeviceIds treats the value 1 as on.
     */
    public static final String KEY_DEVICEAUTO = "_device_auto_connect";
    public static final String KEY_DEVICE_BATTERY = "_device_battery";
    public static final String KEY_DEVICE_LOCATION = "_device_location";
    public static final String KEY_DEVICE_CATEGORY = "_device_category";
    public static final String KEY_DEVICE_VERSION = "_device_version";
    public static final String KEY_DOWNLOAD_VERSION = "_download_version";
    /**
     * RSSI limit stored as TEXT and parsed with Integer.parseInt by getDevice and
     * retrieveOnOffLimit, so a non-numeric value makes those reads throw.
     */
    public static final String KEY_ON_OFF_RSSI_LIMIT = "_on_off_rssi_limit";
    /**
     * Second, numeric device identifier held as TEXT beside the string device id; getDevice parses
     * it into Device.setDeviceId.
     */
    public static final String KEY_ID = "_deviceid";
    /**
     * The only nullable device column; getDevice does not read it, and getDeviceBridgeNum returns
     * it as stored, null included.
     */
    public static final String KEY_BRIDGENUM = "_device_bridgeNum";
    
    public static final String KEY_HASBRIDGE = "_device_hasBridge";
    public static final String KEY_BRIDGE_CONNECTED = "_device_bridgeConnected";
    public static final String KEY_ONLINE = "_device_online";
    public static final String KEY_IS_BRIDGE_CONNECTED = "_isBridgeConnected";

    
    /**
     * Key type of a mapping; createDevice writes "admin", and getActiveDevices(String) selects
     * only "admin" rows.
     */
    public static final String KEY_KEYTYPE = "_key_type";
    /**
     * Key status of a mapping; the listing methods look for "pending" and "active".
     */
    public static final String KEY_KEYSTATUS = "_key_status";
    /**
     * Sender of a key; NOT NULL in the schema, so createDevice writes an empty string for the
     * owner's own mapping.
     */
    public static final String KEY_SENTBY = "_key_sentby";
    
    /**
     * Record id, stored in a LONG column; getRecords reads it back with getLong.
     */
    public static final String KEY_RECORDID = "_record_id";
    public static final String KEY_EVENT = "_event";
    public static final String KEY_EVENT_TYPE = "_event_type";
    /**
     * Record time as epoch milliseconds; getRecords sorts on it and updateRecordId matches on it.
     */
    public static final String KEY_DATE = "_date";
    
    public static final String KEY_PASSWORDID = "_password_id";
    public static final String KEY_PASSWORD = "_password_temp";
    /**
     * Used flag of a temporary password, stored as TEXT; retrievePasswordUsed returns "1" when the
     * password id is unknown.
     */
    public static final String KEY_PASSWORD_USED = "_password_used";
    
    
    public static final String KEY_PINGTIME = "_pingTime";

    
	/**
	 * Null until open() runs; close() calls through it.
	 */
	private DbHelper ourHelper;
	private final Context ourContext;
	/**
	 * Null until open() runs; every query, insert, update and delete goes through this handle, so
	 * calling them before open throws NullPointerException.
	 */
	private SQLiteDatabase ourDatabase; 
	
	/**
	 * Only stores the context; no database is opened until open() is called.
	 */
	public DatabaseImp(Context c){
		ourContext = c;
	}	
	/**
	 * Closes the helper and the database it opened; calling it before open throws
	 * NullPointerException because ourHelper is still null.
	 */
	public synchronized void close(){
		ourHelper.close();
	}

	// selection values are bound as text; a null value becomes the text "null"
	private static String[] args(Object... values){
		// Each value goes through String.valueOf, so a long such as 1500 is bound as the text
		// "1500".
		String[] result = new String[values.length];
		for(int i = 0; i < values.length; i++){
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails, for example
	 * when name or email is null and breaks a NOT NULL column.
	 */
	public long createClient(Client c)throws SQLException{
		ContentValues cv1 = new ContentValues();
		cv1.put(KEY_CLIENTID, c.getId());
		cv1.put(KEY_CLIENTNAME, c.getName());
		cv1.put(KEY_CLIENTEMAIL, c.getEmail());
	
		return ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);	
	}
	/**
	 * Inserts the device row and then an owner mapping that ties the device to client c; the
	 * return value is the row id of that mapping, or -1 if the mapping insert fails.
	 */
	public long createDevice(Device d, Client c)throws SQLException{
		ContentValues cv1 = new ContentValues();
		cv1.put(KEY_DEVICEID, d.getId());
		cv1.put(KEY_DEVICENAME, d.getName());
		cv1.put(KEY_DEVICEKEY, d.getKey());		
		// Auto-connect goes in as text so getDevice can read it back with parseInt.
		cv1.put(KEY_DEVICEAUTO, Integer.toString(d.getAuto_connect()));
		cv1.put(KEY_DEVICE_BATTERY, d.getBattery());
		cv1.put(KEY_DEVICE_LOCATION, d.getLocation());
		cv1.put(KEY_DEVICE_CATEGORY, d.getTypecode());
		cv1.put(KEY_DEVICE_VERSION, d.getVersion_device());
		cv1.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
		cv1.put(KEY_ON_OFF_RSSI_LIMIT, d.getOn_off_rssi_limit());
		cv1.put(KEY_ID, d.getDeviceId());
		cv1.put(KEY_BRIDGENUM, d.getBridgeNum());

		// The device insert result is discarded, so a failed device insert still goes on to add
		// the mapping.
		ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv1);
		
		ContentValues cv2 = new ContentValues();
		cv2.put(KEY_CLIENTEMAIL, c.getEmail());
		cv2.put(KEY_DEVICEID, d.getId());
		// The creating client gets an "admin" key in "active" state, which is what
		// getActiveDevices(String) and allClients later look for.
		cv2.put(KEY_KEYTYPE, "admin");
		cv2.put(KEY_KEYSTATUS, "active");
		cv2.put(KEY_SENTBY, "");
		
		return ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);
	}
	/**
	 * Inserts a client row and a mapping that gives that client a key to mapping's device with the
	 * mapping's type, status and sender; no start or expire time is stored.
	 */
	public void sendKey(Client c, Mapping mapping)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_CLIENTID, c.getId());
		cv.put(KEY_CLIENTNAME, c.getName());
		cv.put(KEY_CLIENTEMAIL, c.getEmail());
	
		// The client row is inserted without checking for an existing one, so sending a second key
		// to the same client adds a second client row with the same email.
		ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
	
		ContentValues cv1 = new ContentValues();
		cv1.put(KEY_CLIENTEMAIL, c.getEmail());
		cv1.put(KEY_DEVICEID, mapping.getDevice_id());
		cv1.put(KEY_KEYTYPE, mapping.getType());
		cv1.put(KEY_KEYSTATUS, mapping.getStatus());
		cv1.put(KEY_SENTBY, mapping.getSent_by());
		
		ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
	}

	/**
	 * Linear scan of the given list, not the database; returns the id of the first client whose
	 * email equals the argument, or null when none does, and this null is what the sync methods
	 * test for.
	 */
	String retrieveClientId(ArrayList<Client> clients, String email){
		String id;
		for(Client c: clients){
			if(c.getEmail().equals(email)){
				id = c.getId();
				return id;
			}
		}
		id = null;
		return id;
	}
	/**
	 * Looks up the auto-connect value of the selfEmail mapping for deviceId in the server list;
	 * with no such mapping it yields 0, meaning off.
	 */
	public int retrieveDeviceAuto(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
		int auto_connect;
		for(Mapping mapping : mappings){
			// Matching needs both the device id and the caller's own email, so another client's
			// mapping for the same device is ignored.
			if(mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail)){
				auto_connect = mapping.getAuto_connect();
				return auto_connect;
			}
		}
		auto_connect = 0;
		return auto_connect;
	}
	
	/**
	 * Device names come from the caller's own mapping, not from the Device object; with no
	 * matching mapping the fixed name "Slock" is stored.
	 */
	public String retrieveDeviceName(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
		String device_name;
		for(Mapping mapping : mappings){
			if(mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail)){
				device_name = mapping.getDevice_name();
				return device_name;
			}
		}
		device_name = "Slock";
		return device_name;
	}

	/**
	 * Same lookup as retrieveDeviceAuto for the RSSI limit, with 0 when the caller has no mapping
	 * for the device.
	 */
	public int retrieveRssiLimit(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
		int on_off_rssi_limit;
		for(Mapping mapping : mappings){
			if(mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail)){
				on_off_rssi_limit = mapping.getOn_off_rssi_limit();
				return on_off_rssi_limit;
			}
		}
		on_off_rssi_limit = 0;
		return on_off_rssi_limit;
	}
	/**
	 * Writes the server lists into the tables as given: clients, then devices, then mappings.
	 * Every row is inserted without checking for an existing one, so calling it on a filled
	 * database adds duplicates; syncDevice is the variant that checks first.
	 */
	public void save_ServerToDB(ArrayList<Client> clients,ArrayList<Mapping> mappings,
			ArrayList<Device> devices, ArrayList<Record> records, String selfEmail)throws SQLException{

		
		for(Client c : clients){
			ContentValues cv =new ContentValues();			
			cv.put(KEY_CLIENTID, c.getId());
			cv.put(KEY_CLIENTNAME, c.getName());
			cv.put(KEY_CLIENTEMAIL, c.getEmail());
			
			ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
		}
		for(Device d : devices){			
			ContentValues cv = new ContentValues();
			cv.put(KEY_DEVICEID, d.getId());
			// Name, auto-connect and RSSI limit are taken from the selfEmail mapping rather than
			// the Device, so each user keeps their own settings for a shared device.
			cv.put(KEY_DEVICENAME, retrieveDeviceName(mappings, d.getId(),selfEmail));
			cv.put(KEY_DEVICEKEY, d.getKey());
			// The int result is stored in a TEXT column, whose affinity turns it into text, so
			// reads with getString and parseInt still work.
			cv.put(KEY_DEVICEAUTO, retrieveDeviceAuto(mappings, d.getId(),selfEmail));
			cv.put(KEY_DEVICE_BATTERY, d.getBattery());
			cv.put(KEY_DEVICE_LOCATION, d.getLocation());
			cv.put(KEY_DEVICE_CATEGORY, d.getTypecode());
			cv.put(KEY_DEVICE_VERSION, d.getVersion_device());
			cv.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
			cv.put(KEY_ON_OFF_RSSI_LIMIT, retrieveRssiLimit(mappings, d.getId(),selfEmail));
			cv.put(KEY_ID, d.getDeviceId());
			cv.put(KEY_BRIDGENUM, d.getBridgeNum());

			ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv);			
		}
		
		for(Mapping mapping: mappings){	
			//if mapping's email is not in the client list
			if(retrieveClientId(clients, mapping.getEmail())==null){
				// A random UUID string is 36 characters; removing its 4 hyphens leaves a
				// 32-character hex id.
				String uuid_temp = (UUID.randomUUID().toString()).replaceAll("-", "");
				
				ContentValues cv = new ContentValues();
				cv.put(KEY_CLIENTID, uuid_temp);
				// The placeholder name is the first three characters of the email plus "...", so
				// an email starting "abc" gives "abc..."; an email shorter than three characters
				// makes substring throw StringIndexOutOfBoundsException.
				cv.put(KEY_CLIENTNAME, mapping.getEmail().substring(0,3)+"...");
				cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
				ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
				
				ContentValues cv1 = new ContentValues();
				cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
				cv1.put(KEY_DEVICEID, mapping.getDevice_id());
				cv1.put(KEY_KEYTYPE, mapping.getType());
				cv1.put(KEY_KEYSTATUS, mapping.getStatus());
				cv1.put(KEY_SENTBY, mapping.getSent_by());
				cv1.put(KEY_STARTTIME, mapping.getStart_time());
				cv1.put(KEY_EXPIRETIME, mapping.getExpire_time());
				
				ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
			}else{
				// When the email is already a known client, only the mapping row is added.
				ContentValues cv = new ContentValues();
				cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
				cv.put(KEY_DEVICEID, mapping.getDevice_id());
				cv.put(KEY_KEYTYPE, mapping.getType());
				cv.put(KEY_KEYSTATUS, mapping.getStatus());
				cv.put(KEY_SENTBY, mapping.getSent_by());
				cv.put(KEY_STARTTIME, mapping.getStart_time());
				cv.put(KEY_EXPIRETIME, mapping.getExpire_time());
				
				ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv);
			}
		}	
	}
	/**
	 * Merges server data into the tables without duplicating rows, then prunes local data the
	 * server no longer lists. Clients are updated or inserted, new devices inserted and known ones
	 * get only their version refreshed, mappings inserted when absent, and
	 * syncLocalMappings_Device finally updates statuses and deletes stale mappings and devices.
	 */
	public synchronized void syncDevice(ArrayList<Client> clients, ArrayList<Mapping> mappings,
			ArrayList<Device> devices, String selfEmail)throws SQLException{
		for(Client c : clients){
				// A client id that is not stored yet may still belong to a row saved under the
				// same email, such as a placeholder created from a mapping.
				if(!clientExist(c.getId())){
					Log.e("Test clientExist", "Ok, client not exist");
					// clientPending only checks that some client row has this email; when one
					// does, updateClient rewrites that row's id and name to the server's,
					// replacing a placeholder id.
					if(clientPending(c.getEmail())){
						updateClient(c.getEmail(), c);
					}else{
						ContentValues cv =new ContentValues();			
						cv.put(KEY_CLIENTID, c.getId());
						cv.put(KEY_CLIENTNAME, c.getName());
						cv.put(KEY_CLIENTEMAIL, c.getEmail());
						
						ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
					}
				}else
					updateClient(c.getEmail(), c);
			
			
		}
		//sync device
		for(Device d : devices){
			// Only devices missing locally are inserted with the full set of fields; for a known
			// device the other fields, such as name, key and battery, stay as stored.
			if(!deviceExist(d.getId())){
				ContentValues cv = new ContentValues();
				cv.put(KEY_DEVICEID, d.getId());		
				cv.put(KEY_DEVICENAME, retrieveDeviceName(mappings, d.getId(),selfEmail));
				cv.put(KEY_DEVICEKEY, d.getKey());
				cv.put(KEY_DEVICEAUTO, retrieveDeviceAuto(mappings, d.getId(),selfEmail));
				cv.put(KEY_DEVICE_BATTERY, d.getBattery());
				cv.put(KEY_DEVICE_LOCATION, d.getLocation());
				cv.put(KEY_DEVICE_CATEGORY, d.getTypecode());
				cv.put(KEY_DEVICE_VERSION, d.getVersion_device());
				cv.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
				cv.put(KEY_ON_OFF_RSSI_LIMIT, retrieveRssiLimit(mappings, d.getId(),selfEmail));
				cv.put(KEY_ID, d.getDeviceId());
				cv.put(KEY_BRIDGENUM, d.getBridgeNum());


				ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv);			
			}
			else{
				// The int version is turned into text to match the TEXT column and the String
				// parameter.
				updateDeviceVersion(d.getId(), Integer.toString(d.getVersion_device()));
			}			
		}
		
		for(Mapping mapping: mappings){	
			//if mapping's email is not in the client list
			if(retrieveClientId(clients, mapping.getEmail())==null&&(!clientPending(mapping.getEmail()))){
				// This branch inserts the mapping without checking mappingExist, because a new
				// placeholder email cannot have mappings stored under it yet.
				String uuid_temp = (UUID.randomUUID().toString()).replaceAll("-", "");
				
				ContentValues cv = new ContentValues();
				cv.put(KEY_CLIENTID, uuid_temp);
				cv.put(KEY_CLIENTNAME, mapping.getEmail().substring(0,3)+"...");
				cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
				ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
				
				ContentValues cv1 = new ContentValues();
				cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
				cv1.put(KEY_DEVICEID, mapping.getDevice_id());
				cv1.put(KEY_KEYTYPE, mapping.getType());
				cv1.put(KEY_KEYSTATUS, mapping.getStatus());
				cv1.put(KEY_SENTBY, mapping.getSent_by());
				cv1.put(KEY_STARTTIME, mapping.getStart_time());
				cv1.put(KEY_EXPIRETIME, mapping.getExpire_time());
				ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
			}else{
				// Known emails get the mapping only when the email and device pair is absent; an
				// existing pair keeps its row, and its status is refreshed later by
				// syncLocalMappings_Device.
				if(!mappingExist(mapping.getEmail(), mapping.getDevice_id())){
					ContentValues cv = new ContentValues();
					cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
					cv.put(KEY_DEVICEID, mapping.getDevice_id());
					cv.put(KEY_KEYTYPE, mapping.getType());
					cv.put(KEY_KEYSTATUS, mapping.getStatus());
					cv.put(KEY_SENTBY, mapping.getSent_by());
					cv.put(KEY_STARTTIME, mapping.getStart_time());
					cv.put(KEY_EXPIRETIME, mapping.getExpire_time());
					ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv);
				}
			}
		}
		// Pruning runs after the inserts so the rows just added are compared against the same
		// lists and kept.
		syncLocalMappings_Device(mappings,devices, selfEmail);
	}
	/**
	 * Like the other device updates below, this changes every device row with the given id and
	 * does nothing when none exists; putting the id itself into the values rewrites it with the
	 * same text.
	 */
	public void updateDeviceBridge(String deviceId, String bridgeNum) throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_BRIDGENUM, bridgeNum);

		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));

	}
	public void updateDeviceVersion(String deviceId, String deviceVersion)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DEVICE_VERSION, deviceVersion);

		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	
	}
	public void updateDeviceLocation(String deviceId, String deviceLocation)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DEVICE_LOCATION, deviceLocation);

		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}
	
	
	/**
	 * The int limit lands in a TEXT column as text, matching what createDevice stores.
	 */
	public void updateRssiLimit(String deviceId, int rssi_limit)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_ON_OFF_RSSI_LIMIT, rssi_limit);
		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}
	
	
	public void updateDownloadVersion(String deviceId, String downloadVersion)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DOWNLOAD_VERSION, downloadVersion);

		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}
	
	
	/**
	 * Returns true when any stored record has the same id or the same time in milliseconds as
	 * record; either match alone counts.
	 */
	public static boolean containRecord(ArrayList<Record> records, Record record){
		boolean exist = false;
		for(Record r : records){
			// Comparing the decimal strings of two longs gives the same result as comparing the
			// longs, so id 42 matches only id 42.
			if(Long.toString(record.getId()).equals(Long.toString(r.getId()))
					||Long.toString(record.getDate().getTime()).equals(Long.toString(r.getDate().getTime()))){
				exist = true;
				break;
			}
			
		}
		return exist;
	}
	/**
	 * Inserts incoming records that are not stored yet and, for those that are, updates the stored
	 * event through updateRecord.
	 */
	public void syncRecord(ArrayList<Record> records)throws SQLException{
		// Stored records are read once before the loop, so two incoming records with the same id
		// are both missing from this list and both get inserted.
		ArrayList<Record> records_current = getRecords();
		for(Record r : records){
			if(!containRecord(records_current, r)){
				createRecord(r);
				
			}else{
				// updateRecord matches on record id only, so a record found by containRecord
				// through its time alone, with a different id, changes no row.
				updateRecord(r);
			}
		}
	}
	
	/**
	 * Same client and mapping merge as syncDevice, without the device step and without start or
	 * expire times; it ends with syncLocalMappings_Key, which prunes mappings but never devices.
	 */
	public void syncKey(ArrayList<Client> clients, ArrayList<Mapping> mappings)throws SQLException{
			for(Client c : clients){
				if(!clientExist(c.getId())){
					Log.e("Test clientExist", "Ok, client not exist");
					if(clientPending(c.getEmail())){
						updateClient(c.getEmail(), c);
					}else{
						ContentValues cv =new ContentValues();			
						cv.put(KEY_CLIENTID, c.getId());
						cv.put(KEY_CLIENTNAME, c.getName());
						cv.put(KEY_CLIENTEMAIL, c.getEmail());
						
						ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
					}
				}else
					updateClient(c.getEmail(), c);
			}
			for(Mapping mapping: mappings){	
				//if mapping's email is not in the client list
				if(retrieveClientId(clients, mapping.getEmail())==null&&(!clientPending(mapping.getEmail()))){
					String uuid_temp = (UUID.randomUUID().toString()).replaceAll("-", "");
					
					ContentValues cv = new ContentValues();
					cv.put(KEY_CLIENTID, uuid_temp);
					cv.put(KEY_CLIENTNAME, mapping.getEmail().substring(0,3)+"...");
					cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
					ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv);
					
					ContentValues cv1 = new ContentValues();
					cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
					cv1.put(KEY_DEVICEID, mapping.getDevice_id());
					cv1.put(KEY_KEYTYPE, mapping.getType());
					cv1.put(KEY_KEYSTATUS, mapping.getStatus());
					cv1.put(KEY_SENTBY, mapping.getSent_by());
					
					ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
				}else{
					if(!mappingExist(mapping.getEmail(), mapping.getDevice_id())){
						ContentValues cv = new ContentValues();
						cv.put(KEY_CLIENTEMAIL, mapping.getEmail());
						cv.put(KEY_DEVICEID, mapping.getDevice_id());
						cv.put(KEY_KEYTYPE, mapping.getType());
						cv.put(KEY_KEYSTATUS, mapping.getStatus());
						cv.put(KEY_SENTBY, mapping.getSent_by());
						
						ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv);
					}
				}

			}
			// Runs after the inserts so statuses are refreshed from the lists and mappings missing
			// from them are deleted.
			syncLocalMappings_Key(mappings);
	}
	
	/**
	 * Removes only the mapping for this email and device; the client row and the device row stay.
	 */
	public void deleteClient(String clientEmail, String deviceId)throws SQLException{
		ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId));
	}
	/**
	 * Deletes every mapping of the device, for all clients, and then the device row; clientEmail
	 * does not take part, and records and passwords for the device stay.
	 */
	public void deleteClientWithDevice(String deviceId, String clientEmail)throws SQLException{
		ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_DEVICEID+"=?", args(deviceId));
		ourDatabase.delete(DATABASE_TABLE_DEVICE, KEY_DEVICEID+"=?", args(deviceId));
	}
	/**
	 * Same delete as deleteClient with the two arguments in the opposite order.
	 */
	public void deleteMapping(String deviceId, String clientEmail)throws SQLException{
		ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_DEVICEID+"=? AND "+KEY_CLIENTEMAIL+"=?", args(deviceId, clientEmail));
	}
	/**
	 * Deletes all rows from all five tables, not only records; the table definitions stay.
	 */
	public void clearRecord()throws SQLException{
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_CLIENT);
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_DEVICE);
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_MAPPING);
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_RECORD);
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_PASSWORD);
	}

	/**
	 * @param deviceId
	 * @param clientEmail
	 * @return a client of device deviceId
	 * @throws SQLException
	 */
	public Client getClient(String deviceId, String clientEmail)throws SQLException{
		// Starts as an empty Client and is filled only when both the client row and the mapping
		// row exist.
		Client c = new Client();

		String[] temp_c = {KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL };
		String[] temp_m = {KEY_DEVICEID, KEY_CLIENTEMAIL,KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};


		// If several client rows share this email, only the first row the cursor returns is used.
		Cursor cursor_c = ourDatabase.query(DATABASE_TABLE_CLIENT, temp_c, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);
		int index_name = cursor_c.getColumnIndex(KEY_CLIENTNAME);
		int index_id = cursor_c.getColumnIndex(KEY_CLIENTID);
		
		Cursor cursor_m = ourDatabase.query(DATABASE_TABLE_MAPPING, temp_m, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);
		int index_status = cursor_m.getColumnIndex(KEY_KEYSTATUS);
		
		// Both cursors are read from their first row. An unknown email or pair returns null.
		if(cursor_c!=null&&cursor_c.getCount()!=0&&cursor_m.getCount()!=0){
	        c.setEmail(clientEmail);
			cursor_c.moveToFirst();
			cursor_m.moveToFirst();
			c.setName(cursor_c.getString(index_name));
			c.setId(cursor_c.getString(index_id));
			c.setStatus(cursor_m.getString(index_status));
		
			// The key type is read through retrieveKeyType.
			c.setType(retrieveKeyType(clientEmail, deviceId));

			cursor_c.close();
			cursor_m.close();
		}else{
			cursor_c.close();
			cursor_m.close();
			c =null;
		}
		return c;
	}
	/**
	 * Gathers, across every device where clientEmail holds an active admin key, the other clients
	 * with a pending or active key to it.
	 */
	public ArrayList<Client> allClients(String clientEmail)throws SQLException{
		LinkedList<Device> devices = getActiveDevices(clientEmail);
		ArrayList<Client> all_clients = new ArrayList<Client>();			
		for(Device d: devices){
			ArrayList<Client> clients = getClients(clientEmail, d.getId());

			for(Client c : clients){
				// contains relies on Client.equals, so whether one client seen on two devices is
				// listed once depends on how Client defines equality.
				if(!all_clients.contains(c))
					all_clients.add(c);
			}
		}
		return all_clients;
	}
	
	
	/**
	 * Returns the clients other than clientEmail that hold a key to deviceId, with pending keys
	 * listed before active ones; keys in any other status are left out.
	 */
	public ArrayList<Client> getClients(String clientEmail, String deviceId)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL,KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// The whole mapping table is read and filtered in Java; each match costs two more queries
		// inside getClient.
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
		
		ArrayList<Client> clients = new ArrayList<Client>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientemail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		int index_key_status = cursor.getColumnIndex(KEY_KEYSTATUS);
		
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			
			// First pass collects pending keys only, so they come first in the list.
			if(cursor.getString(index_deviceId).equals(deviceId)&&(!cursor.getString(index_clientemail).equals(clientEmail))&&cursor.getString(index_key_status).equals("pending")){
				clients.add(getClient(deviceId, cursor.getString(index_clientemail)));
			}
		}
		// The cursor is rewound for a second pass that collects active keys.
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			
			if(cursor.getString(index_deviceId).equals(deviceId)&&(!cursor.getString(index_clientemail).equals(clientEmail))&&cursor.getString(index_key_status).equals("active")){
				clients.add(getClient(deviceId, cursor.getString(index_clientemail)));
			}
		}
		cursor.close();
		return clients;		
	}
	
	/**
	 * @param clientEmail
	 * @param deviceId
	 * @param status
	 * @return number of other clients holding a key of device deviceId with the given status
	 * @throws SQLException
	 */
	public int getKeyNumStatus(String clientEmail, String deviceId, String status)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL,KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// Counts matching rows in SQL; the != test leaves the caller's own mapping out, so an
		// owner with two active guests gets 2 for status "active".
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_DEVICEID+"=? AND "+KEY_CLIENTEMAIL+"!=? AND "+KEY_KEYSTATUS+"=?", args(deviceId, clientEmail, status), null, null, null);
		int num = cursor.getCount();
		cursor.close();
		return num;
	}
	
	
	/**
	 * Counts this client's mapping rows with the given status across all devices, one per row, so
	 * duplicate rows count more than once.
	 */
	public int getDeviceNumStatus(String clientEmail, String status)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL,KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=? AND "+KEY_KEYSTATUS+"=?", args(clientEmail, status), null, null, null);
		int num = cursor.getCount();
		cursor.close();
		return num;
	}
	
	
	/**
	 * Brings local mappings in line with the server list: a local row with a matching email and
	 * device pair takes the server status, and a row with no match is deleted.
	 */
	public void syncLocalMappings_Key(ArrayList<Mapping> mappings)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// Every local mapping is checked, including ones the preceding inserts just added.
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);

		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			String deviceId = cursor.getString(index_deviceId);
			String clientEmail = cursor.getString(index_clientEmail);
			boolean exist = false;
			for(Mapping mapping: mappings){
				if(mapping.getDevice_id().equals(deviceId)&&mapping.getEmail().equals(clientEmail)){
					exist = true;
					//there might be the same in multiple mappings, so can't break;
					updateMappingStatus(deviceId,clientEmail, mapping.getStatus());
				}
				
			}
			// A local mapping that the server list does not contain is deleted.
			if(exist==false){
				deleteMapping(deviceId, clientEmail);
			}
		}
		cursor.close();
	}
	/**
	 * Runs the same mapping pruning as syncLocalMappings_Key and then deletes local devices that
	 * are absent from the server device list; username is only passed on to
	 * deleteClientWithDevice.
	 */
	public void syncLocalMappings_Device(ArrayList<Mapping> mappings
			,ArrayList<Device> devices, String username)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor_m = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);

		int index_deviceId = cursor_m.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor_m.getColumnIndex(KEY_CLIENTEMAIL);
		
		for(cursor_m.moveToFirst(); !cursor_m.isAfterLast(); cursor_m.moveToNext()){
			String deviceId = cursor_m.getString(index_deviceId);
			String clientEmail = cursor_m.getString(index_clientEmail);
			boolean exist = false;
			for(Mapping mapping: mappings){
				if(mapping.getDevice_id().equals(deviceId)&&mapping.getEmail().equals(clientEmail)){
					exist = true;
					//there might be the same in multiple mappings, so can't break;
					updateMappingStatus(deviceId,clientEmail, mapping.getStatus());
				}
				
			}
			if(exist==false){
				deleteMapping(deviceId, clientEmail);
			}

		}	
		cursor_m.close();
		
		// The projection only has to contain the device id; the other columns are read but not
		// used here.
		String[] temp1 = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY,KEY_DEVICEAUTO,KEY_DEVICE_BATTERY
				,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION
				, KEY_ON_OFF_RSSI_LIMIT};
		Cursor cursor_d = ourDatabase.query(DATABASE_TABLE_DEVICE, temp1, null, null, null, null, null);
		index_deviceId = cursor_d.getColumnIndex(KEY_DEVICEID);
		for(cursor_d.moveToFirst(); !cursor_d.isAfterLast(); cursor_d.moveToNext()){
			String deviceId = cursor_d.getString(index_deviceId);
			boolean exist = false;
			// The scan does not stop at the first match, so the result is the same whichever
			// device in the list matches.
			for(Device device: devices){
				if(device.getId().equals(deviceId)){
					exist = true;
				}
			}
			if(exist == false){
				// Removing a device also removes every mapping to it for all clients, not only the
				// user's own.
				deleteClientWithDevice(deviceId, username);
				
			}
		}
		cursor_d.close();
		
	}
	
	/**
	 * @param email
	 * @param deviceId
	 * @return
	 * @throws SQLException
	 */
	public Device getDevice(String email, String deviceId)throws SQLException{
		// Builds a Device from the device row for deviceId, or returns null when there is none;
		// the key type comes from the email's mapping.
		Device d = new Device();
		// The bridge number is not in this projection, so the returned Device has none set;
		// getDeviceBridgeNum reads it.
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO
				, KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY,
				KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT, KEY_ID};


		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);

		int index_name = cursor.getColumnIndex(KEY_DEVICENAME);
		int index_key = cursor.getColumnIndex(KEY_DEVICEKEY);
		int index_auto_connect = cursor.getColumnIndex(KEY_DEVICEAUTO);
		int index_device_battery = cursor.getColumnIndex(KEY_DEVICE_BATTERY);
		int index_device_location = cursor.getColumnIndex(KEY_DEVICE_LOCATION);
		int index_device_category = cursor.getColumnIndex(KEY_DEVICE_CATEGORY);
		int index_device_version = cursor.getColumnIndex(KEY_DEVICE_VERSION);
		int index_download_version = cursor.getColumnIndex(KEY_DOWNLOAD_VERSION);
		int index_on_off_limit = cursor.getColumnIndex(KEY_ON_OFF_RSSI_LIMIT);
		int index_device_deviceid = cursor.getColumnIndex(KEY_ID);
		

		// An unknown device id returns null.
		if(cursor!=null&&cursor.getCount()!=0){
			d.setId(deviceId);
			cursor.moveToFirst();
			d.setName(cursor.getString(index_name));
			d.setKey(cursor.getString(index_key));
			// Each numeric column is parsed from text, so a non-numeric stored value throws
			// NumberFormatException.
			d.setAuto_connect(Integer.parseInt(cursor.getString(index_auto_connect)));
			d.setBattery(cursor.getString(index_device_battery));
			d.setLocation(cursor.getString(index_device_location));
			d.setTypecode(cursor.getString(index_device_category));
			d.setVersion_device(Integer.parseInt(cursor.getString(index_device_version)));
			d.setVersion_download(Integer.parseInt(cursor.getString(index_download_version)));
			d.setOn_off_rssi_limit(Integer.parseInt(cursor.getString(index_on_off_limit)));
			d.setDeviceId(Integer.parseInt(cursor.getString(index_device_deviceid)));
			// With no mapping for this email and device, retrieveKeyType supplies "anytime".
			d.setType(retrieveKeyType(email, deviceId));
			cursor.close();
		}else{
			cursor.close();
			d =null;
		}
		return d;
	}
	
	
	
	/**
	 * @param deviceId
	 * @return true if exists
	 * @throws SQLException
	 */
	public boolean deviceExist(String deviceId)throws SQLException{
		// True when at least one device row has this id.
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};


		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		

		boolean exists = (cursor.getCount()==0)? false:true;
		cursor.close();

		return exists;
	}
	
	/**
	 * @param clientId
	 * @return true if exists
	 * @throws SQLException
	 */
	public boolean clientExist(String clientId)throws SQLException{
		// True when at least one client row has this id.
		String[] temp = {KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTID+"=?", args(clientId), null, null, null);
		boolean exists = (cursor.getCount()==0)? false:true;
		cursor.close();
		return exists;
	}
	
	/**
	 * Runs the same query as mappingExist: true when a mapping links this email to this device.
	 */
	public boolean clientBounded(String clientEmail, String deviceId)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);
		boolean exists = (cursor.getCount()==0)? false:true;
		cursor.close();
		return exists;
	}
	
	/*
	 * @param : device means both device id and client email
	 */
	public boolean mappingExist(String clientEmail, String deviceId)throws SQLException{
		// True when at least one mapping row holds this device and email, whatever its status.
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_DEVICEID+"=? AND "+KEY_CLIENTEMAIL+"=?", args(deviceId, clientEmail), null, null, null);
		boolean exists = (cursor.getCount()==0)? false:true;
		cursor.close();
		return exists;
	}
	
	/**
	 * True when any client row has this email; key status plays no part here.
	 */
	public boolean clientPending(String clientEmail)throws SQLException{
		String[] temp = {KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);
		boolean exists = (cursor.getCount()==0)? false:true;
		cursor.close();
		return exists;
	}
	/**
	 * @param deviceId
	 * @return auto stored in db
	 * @throws SQLException
	 */
	public String device_auto_connect(String deviceId)throws SQLException{
		// Returns the stored auto-connect text of the device, or "0" when no device row matches.
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};


		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		
		int index_auto_connect = cursor.getColumnIndex(KEY_DEVICEAUTO);

		String result;
		if(cursor!=null&&cursor.getCount()!=0){
		
			cursor.moveToFirst();
			result =  cursor.getString(index_auto_connect); 
			cursor.close();
		}else{
			cursor.close();
			result = "0";
		}
		return result;
	}
	
	/**
	 * @param deviceId
	 * @return dvice name stored in db
	 * @throws SQLException
	 */
	public String retrieveDeviceName(String deviceId)throws SQLException{
		// Starts as null and stays null when no device row matches, unlike the list overload,
		// which falls back to "Slock".
		String name = null;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()!=0){
			int index_device_name = cursor.getColumnIndex(KEY_DEVICENAME);
		    Log.e("Test DB", "index_device_name: "+index_device_name);
	
			if(cursor!=null){
				cursor.moveToFirst();
				name = cursor.getString(index_device_name);
				cursor.close();
			}else{
				cursor.close();
				name = "Slock";
			}
		}
		return name;
	}
	
	
	public int retrieveOnOffLimit(String deviceId)throws SQLException{
		// Starts at 0, which is returned when the device is unknown; a stored value is parsed with
		// parseInt and throws NumberFormatException if it is not numeric.
		int limit =0;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION,  KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()!=0){
		    int index_on_off_limit = cursor.getColumnIndex(KEY_ON_OFF_RSSI_LIMIT);

		    Log.e("Test DB", "index_on_off_limit: "+index_on_off_limit);
	
			if(cursor!=null){
				cursor.moveToFirst();
				limit = Integer.parseInt(cursor.getString(index_on_off_limit));
				cursor.close();	
			}else{
				cursor.close();
			}
		}
		return limit;
	}
	
	/**
	 * Returns "--" for an unknown device, otherwise the stored battery text.
	 */
	public String getDeviceBattery(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			value = "--";
		}else{
		    int index_device_battery = cursor.getColumnIndex(KEY_DEVICE_BATTERY);
		    Log.e("Test DB", "index_device_battery: "+index_device_battery);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_device_battery); 
				cursor.close();
			}else{
				cursor.close();
				value = "--";
			}
		}
		return value;
	}
	
	/**
	 * Returns an empty string for an unknown device, otherwise the stored location.
	 */
	public String getDeviceLocation(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			value = "";
		}else{
		    int index_device_location = cursor.getColumnIndex(KEY_DEVICE_LOCATION);
		    Log.e("Test DB", "index_device_location: "+index_device_location);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_device_location); 
				cursor.close();
			}else{
				cursor.close();
				value = "";
			}
		}
		return value;
	}

	/**
	 * The bridge column is nullable, so a device stored without a bridge number yields null here,
	 * while an unknown device yields an empty string.
	 */
	public String getDeviceBridgeNum(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_BRIDGENUM,KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			value = "";
		}else{
		    int index_device_bridgenum = cursor.getColumnIndex(KEY_BRIDGENUM);
		    Log.e("Test DB", "index_device_bridgenum: "+index_device_bridgenum);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_device_bridgenum); 
				cursor.close();
			}else{
				cursor.close();
				value = "";
			}
		}
		return value;
	}
	
	/**
	 * Returns an empty string for an unknown device, otherwise the stored category.
	 */
	public String getDeviceCategory(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			value = "";
		}else{
		    int index_device_category = cursor.getColumnIndex(KEY_DEVICE_CATEGORY);
		    Log.e("Test DB", "index_device_category: "+index_device_category);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_device_category); 
				cursor.close();
			}else{
				cursor.close();
				value = "";
			}
		}
		return value;
	}
	
	/**
	 * Returns "--" for an unknown device, otherwise the version text as stored.
	 */
	public String getDeviceVersion(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			cursor.close();
			value = "--";
		}else{
		    int index_device_version = cursor.getColumnIndex(KEY_DEVICE_VERSION);
		    Log.e("Test DB", "index_device_version: "+index_device_version);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_device_version); 
				cursor.close();
			}else{
				cursor.close();
				value = "0";
			}
		}
		return value;
	}
	/**
	 * Returns "--" for an unknown device, otherwise the download version text as stored.
	 */
	public String getDownloadVersion(String deviceId)throws SQLException{
		String value;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		if(cursor.getCount()==0){
			cursor.close();
			value = "--";
		}else{
		    int index_download_version = cursor.getColumnIndex(KEY_DOWNLOAD_VERSION);
		    Log.e("Test DB", "index_download_version: "+index_download_version);
	
			if(cursor!=null){
				cursor.moveToFirst();

				value = cursor.getString(index_download_version); 
				cursor.close();
			}else{
				cursor.close();
				value = "0";
			}
		}
		return value;
	}

	
	/**
	 * @param clientEmail
	 * @return client id stored in db
	 * @throws SQLException
	 */
	public String retrieveClientId(String clientEmail)throws SQLException{
		// Returns the id of the first client row with this email, or null when none exists.
		String result;
		String[] temp = {KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail),null, null, null);
		
		int index_client_id = cursor.getColumnIndex(KEY_CLIENTID);
	    Log.e("Test DB", "index_client_id: "+index_client_id);
		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result =  cursor.getString(index_client_id); 
			cursor.close();
		}else{
			cursor.close();
			result = null;
		}

		return result;
	}
	
	/**
	 * @param clientEmail
	 * @return client name stored in db
	 * @throws SQLException
	 */
	public String retrieveClientName(String clientEmail)throws SQLException{
		// Falls back to the email itself when no client row has it, so callers always get
		// something to display.
		String result;
		String[] temp = {KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail),null, null, null);
		
		int index_client_name = cursor.getColumnIndex(KEY_CLIENTNAME);
	    Log.e("Test DB", "index_client_name: "+index_client_name);
		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result =  cursor.getString(index_client_name); 
			cursor.close();
		}else{
			cursor.close();
			result = clientEmail;
		}

		return result;
	}
	
	

	/**
	 * @param deviceId
	 * @return dvice key stored in db
	 * @throws SQLException
	 */
	public String retrieveKey(String deviceId)throws SQLException{
		// Returns the stored device key, or an empty string when the device is unknown.
		String result;
		String[] temp = {KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO,
				KEY_DEVICE_BATTERY,KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};

		Cursor cursor = ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId),null, null, null);
		int index_key = cursor.getColumnIndex(KEY_DEVICEKEY);
	    Log.e("Test DB", "index_key: "+index_key);
		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result =  cursor.getString(index_key); 
			cursor.close();
		}else{
			cursor.close();
			result = "";
		}

		return result;
	}
	/**
	 * @param clientEmail
	 * @param deviceId
	 * @return key type corresponding to both client email and device id
	 * @throws SQLException
	 */
	public String retrieveKeyType(String clientEmail, String deviceId)throws SQLException{
		// Takes email first and device second; returns "anytime" when no mapping matches, which
		// getDevice and getClient pass on as the key type.
		String result;
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

		int index_keytype = cursor.getColumnIndex(KEY_KEYTYPE);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_keytype);
			cursor.close();
		}else{
			cursor.close();
			result = "anytime";
		}
		return result;
	}
	/**
	 * Returns a single space when no mapping matches, and null when the mapping exists but has no
	 * start time stored.
	 */
	public String startTime(String clientEmail, String deviceId)throws SQLException{
		String result;
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_STARTTIME, KEY_KEYSTATUS, KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

		int index_start_time = cursor.getColumnIndex(KEY_STARTTIME);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_start_time);
			cursor.close();
		}else{
			cursor.close();
			result = " ";
		}
		return result;	
	}
	
	/**
	 * Same as startTime for the expire column: a single space for an unknown pair, null for a
	 * mapping stored without an expire time.
	 */
	public String expireTime(String clientEmail, String deviceId)throws SQLException{
		String result;
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_EXPIRETIME, KEY_KEYSTATUS, KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

		int index_expire_time = cursor.getColumnIndex(KEY_EXPIRETIME);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_expire_time);
			cursor.close();
		}else{
			cursor.close();
			result = " ";
		}
		return result;
	}
	/**
	 * @param deviceId
	 * @param clientEmail
	 * @return key status corresponding to both client email and device id
	 * @throws SQLException
	 */
	public String retrieveKeyStatus(String deviceId,String clientEmail )throws SQLException{
		// Takes device first and email second, the reverse of retrieveKeyType; returns "active"
		// when no mapping matches, which getActiveDevices(String, String) relies on.
		String result;
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp,  KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

		int index_keystatus = cursor.getColumnIndex(KEY_KEYSTATUS);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_keystatus);
			cursor.close();
		}else{
			cursor.close();
			result = "active";
		}
		return result;
	}

	/**
	 * Returns "1" when the password id is unknown.
	 */
	public String retrievePasswordUsed(String passwordId)throws SQLException{
		String result;
		String[] temp = {KEY_PASSWORDID, KEY_PASSWORD, KEY_DEVICEID, KEY_PASSWORD_USED};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_PASSWORD, temp,  KEY_PASSWORDID+"=?", args(passwordId), null, null, null);

		int index_used = cursor.getColumnIndex(KEY_PASSWORD_USED);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_used);
			cursor.close();
		}else{
			cursor.close();
			result = "1";
		}
		return result;
	}

	/**
	 * @param deviceId
	 * @param clientEmail
	 * @return key sender corresponding to both client email and device id
	 * @throws SQLException
	 */
	public String retrieveKeySender(String deviceId, String clientEmail)throws SQLException{
		// Device first, email second; returns an empty string when no mapping matches.
		String result;
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp,  KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

		int index_key_sender = cursor.getColumnIndex(KEY_SENTBY);

		if(cursor!=null&&cursor.getCount()!=0){
			cursor.moveToFirst();
			result = cursor.getString(index_key_sender);
			cursor.close();
		}else{
			cursor.close();
			result = "";
		}
		return result;
	}
	
	
	

	/**
	 * @param deviceId
	 * @param new auto
	 * @throws SQLException
	 */
	public void setDeviceAuto(String deviceId, String auto)throws SQLException{
		// Stores the auto-connect text as given, so only values parseInt accepts keep getDevice
		// working.
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DEVICEAUTO, auto);
		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}

	/**
	 * @param deviceId
	 * @param new device name
	 * @throws SQLException
	 */
	public void setDeviceName(String deviceId, String deviceName)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DEVICENAME, deviceName);
		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}
	
	/**
	 * @param deviceId
	 * @param new device battery
	 * @throws SQLException
	 */
	public void setDeviceBattery(String deviceId, String deviceBattery)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_DEVICEID, deviceId);
		cv.put(KEY_DEVICE_BATTERY, deviceBattery);
		ourDatabase.update(DATABASE_TABLE_DEVICE, cv, KEY_DEVICEID+"=?", args(deviceId));
	}
	/**
	 * @param clientId
	 * @param new client name
	 * @throws SQLException
	 */
	public void setClientNickname(String clientId, String nickname)throws SQLException{
		// Renames the client rows with this id; other columns are untouched.
		ContentValues cv = new ContentValues();
		cv.put(KEY_CLIENTNAME, nickname);
		ourDatabase.update(DATABASE_TABLE_CLIENT, cv, KEY_CLIENTID+"=?", args(clientId));
	}
	
	
	/**
	 * Same rename as setClientNickname, taking the id and the name from the Client.
	 */
	public void updateClientName(Client c)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_CLIENTID, c.getId());
		cv.put(KEY_CLIENTNAME, c.getName());

		ourDatabase.update(DATABASE_TABLE_CLIENT, cv, KEY_CLIENTID+"=?", args(c.getId()));
	}
	
	/**
	 * Stores the used flag as text, the same form createTempPassword writes and
	 * retrievePasswordUsed returns.
	 */
	public void updatePasswordUsed(String passwordId, int used)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_PASSWORDID, passwordId);
		cv.put(KEY_PASSWORD_USED, Integer.toString(used));

		ourDatabase.update(DATABASE_TABLE_PASSWORD, cv, KEY_PASSWORDID+"=?", args(passwordId));
	}
	
	/**
	 * @param clientEmail
	 * @param deviceId
	 * @param new status
	 * @throws SQLException
	 */
	public void updateMappingStatus(String deviceId, String clientEmail, String status){
		// Parameters are device first, then email; every mapping row for that pair gets the new
		// status.
		ContentValues cv = new ContentValues();
		cv.put(KEY_KEYSTATUS, status);
		ourDatabase.update(DATABASE_TABLE_MAPPING, cv, KEY_DEVICEID+"=?"+" AND "+KEY_CLIENTEMAIL+"=?", args(deviceId, clientEmail));
	}
	
	
	/**
	 * Finds rows by their current email and overwrites both name and id, which is how a
	 * placeholder client takes on the server's id during sync.
	 */
	public void updateClient(String currentEmail, Client c)throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(KEY_CLIENTNAME, c.getName());
		cv.put(KEY_CLIENTID, c.getId());
		ourDatabase.update(DATABASE_TABLE_CLIENT, cv, KEY_CLIENTEMAIL+"=?", args(currentEmail));
	}
	
	/**
	 * Finds records by their time in milliseconds rather than by id, then sets a new record id and
	 * event on each match.
	 */
	public void updateRecordId(Record record, long record_id, String event){
		ContentValues cv = new ContentValues();
		cv.put(KEY_RECORDID, record_id);
		cv.put(KEY_EVENT, event);
		ourDatabase.update(DATABASE_TABLE_RECORD, cv, KEY_DATE+"=?", args(record.getDate().getTime()));
	}
	/**
	 * update the event of the stored record with the same record id
	 * @param record 
	 */
	public void updateRecord(Record record){
		// Matches stored records on record id only; the time and device are not changed.
		ContentValues cv = new ContentValues();
		cv.put(KEY_EVENT, record.getEvent());
		ourDatabase.update(DATABASE_TABLE_RECORD, cv, KEY_RECORDID+"=?", args(record.getId()));
	}
	
	
	/**
	 * @param clientEmail
	 * @param deviceId
	 * @param deviceName
	 * @throws SQLException
	 */
	public void receiveKey(String clientEmail, String deviceId, String deviceName)throws SQLException{
		// Marks this email's key to the device as active and renames the device row; the two
		// updates are separate, so either can change rows without the other.
		ContentValues cv = new ContentValues();
		cv.put(KEY_KEYSTATUS, "active");
		ourDatabase.update(DATABASE_TABLE_MAPPING, cv, KEY_CLIENTEMAIL+"=? AND "+KEY_DEVICEID
				+"=?", args(clientEmail, deviceId));
		ContentValues cv1 = new ContentValues();
		cv1.put(KEY_DEVICENAME, deviceName);
		ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID+"=?", args(deviceId));
	}

	
	/**
	 * Returns the devices this email holds pending keys for, followed by those with active keys,
	 * each built through getDevice.
	 */
	public LinkedList<Device> getDevices(String clientEmail)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
		LinkedList<Device> devices = new LinkedList<Device>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		int index_key_status = cursor.getColumnIndex(KEY_KEYSTATUS);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			// The whole mapping table is scanned and filtered in Java, and each match costs
			// further queries in getDevice.
			if(cursor.getString(index_clientEmail).equals(clientEmail)&&cursor.getString(index_key_status).equals("pending")){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			if(cursor.getString(index_clientEmail).equals(clientEmail)&&cursor.getString(index_key_status).equals("active")){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		cursor.close();
		return devices;
	}
	
	
	/**
	 * @param clientEmail
	 * @return
	 * @throws SQLException
	 */
	public LinkedList<Device> getActiveDevices(String username, String clientEmail)throws SQLException{
		// Lists devices where clientEmail holds a pending key and then an active key, keeping only
		// devices where username's own key status is "active".
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
		LinkedList<Device> devices = new LinkedList<Device>();

		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		int index_key_status = cursor.getColumnIndex(KEY_KEYSTATUS);
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			// retrieveKeyStatus returns "active" when username has no mapping for the device, so
			// such a device still passes; its status is queried once per mapping row on both
			// passes.
			if(retrieveKeyStatus(cursor.getString(index_deviceId), username).equals("active")&&cursor.getString(index_clientEmail).equals(clientEmail)&&cursor.getString(index_key_status).equals("pending")){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			if(retrieveKeyStatus(cursor.getString(index_deviceId), username).equals("active")&&cursor.getString(index_clientEmail).equals(clientEmail)&&cursor.getString(index_key_status).equals("active")){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		cursor.close();
		return devices;
	}	
	
	
	/**
	 * @param clientEmail
	 * @return
	 * @throws SQLException
	 */
	public LinkedList<Device> getActiveDevices(String clientEmail)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// The status and type literals are fixed in the SQL, so only the email needs filtering in
		// Java.
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_KEYSTATUS+"='active'"+" AND "+KEY_KEYTYPE+"='admin'", null, null, null, null);
		
		LinkedList<Device> devices = new LinkedList<Device>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			if(cursor.getString(index_clientEmail).equals(clientEmail)){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		cursor.close();
		return devices;
	}
	
	
	public LinkedList<Device> getPendingDevices(String clientEmail)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// Only pending mappings are read, then filtered by email in Java.
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_KEYSTATUS+"='pending'", null, null, null, null);
		
		LinkedList<Device> devices = new LinkedList<Device>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			if(cursor.getString(index_clientEmail).equals(clientEmail)){
				devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
			}
		}
		cursor.close();
		return devices;
	}
	
	
	/**
	 * @param clientEmail
	 * @return
	 * @throws SQLException
	 */
	public LinkedList<String> getActiveIds(String clientEmail)throws SQLException{
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		// Returns the ids of devices where this email holds an active key, in cursor order and
		// without building Device objects.
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=?"+" AND "+KEY_KEYSTATUS+"='active'", args(clientEmail), null, null, null);
		
		LinkedList<String> ids = new LinkedList<String>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			ids.add(cursor.getString(index_deviceId));
		}
		cursor.close();
		return ids;
	}
	
	/**
	 * @param clientEmail
	 * @return auto connect corresponding device id list
	 * @throws SQLException
	 */
	public LinkedList<String> getAutoDeviceIds(String clientEmail)throws SQLException{
		// Returns the ids of this client's devices whose stored auto-connect value is 1, whatever
		// the key status.
		String[] temp = {KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE,KEY_KEYSTATUS,KEY_SENTBY};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
		
		LinkedList<String> device_ids = new LinkedList<String>();
		
		int index_deviceId = cursor.getColumnIndex(KEY_DEVICEID);
		int index_clientEmail = cursor.getColumnIndex(KEY_CLIENTEMAIL);
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			if(cursor.getString(index_clientEmail).equals(clientEmail)){
				// getDevice returns null for a mapping whose device row is absent, and
				// d.getAuto_connect() then throws NullPointerException.
				Device d =getDevice(clientEmail, cursor.getString(index_deviceId));
				if(d.getAuto_connect()==1){
					device_ids.add(d.getId());
				}
			}
		}
		cursor.close();
		return device_ids;
	}
	
	
	/**
	 * Inserts one record row; the id goes in as a decimal string, which the LONG column's numeric
	 * affinity stores as an integer so getLong reads it back.
	 */
	public void createRecord(Record r)throws SQLException {
		ContentValues cv = new ContentValues();	
		cv.put(KEY_RECORDID,Long.toString(r.getId()));
		cv.put(KEY_EVENT,r.getEvent());
		Log.i("DatabaseImp", "event type: "+r.getEvent_type());
		cv.put(KEY_EVENT_TYPE,r.getEvent_type());
		// The time is stored as epoch milliseconds, the form updateRecordId matches on.
		cv.put(KEY_DATE,r.getDate().getTime());
		cv.put(KEY_DEVICEID,r.getDevice_id());

		ourDatabase.insert(DATABASE_TABLE_RECORD, null, cv);	
	}
	/**
	 * Inserts one password row, with the used flag converted to text.
	 */
	public void createTempPassword(Password_Temp password)throws SQLException {
		ContentValues cv = new ContentValues();	
		cv.put(KEY_PASSWORDID,password.getId());
		cv.put(KEY_PASSWORD, password.getPassword());
		cv.put(KEY_DEVICEID, password.getDevice_id());
		cv.put(KEY_PASSWORD_USED, Integer.toString(password.getUsed()));
		ourDatabase.insert(DATABASE_TABLE_PASSWORD, null, cv);	
	}
	
	/**
	 * @return all stored records, newest first
	 * @throws SQLException
	 */
	public ArrayList<Record> getRecords()throws SQLException {	
		// Read in ascending time order and walked from the last row back to the first, which
		// yields the newest record first.
		String[] temp = {KEY_RECORDID,KEY_EVENT,KEY_EVENT_TYPE,KEY_DATE,KEY_DEVICEID};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_RECORD, temp, null, null, null, null, KEY_DATE+" ASC");
		ArrayList<Record> records = new ArrayList<Record>();
		int index_id = cursor.getColumnIndex(KEY_RECORDID);
		int index_event = cursor.getColumnIndex(KEY_EVENT);
		int index_event_type = cursor.getColumnIndex(KEY_EVENT_TYPE);
		int index_date = cursor.getColumnIndex(KEY_DATE);
		int index_deviceid = cursor.getColumnIndex(KEY_DEVICEID);
		
		
		// Starting at moveToLast and stopping once isBeforeFirst is true walks every row once, and
		// an empty cursor runs no iteration.
		for(cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()){		
				Long id = cursor.getLong(index_id);
				Long time = cursor.getLong(index_date);
				Record r = new Record(id,cursor.getString(index_event),cursor.getString(index_deviceid),new Date(time));
				
				r.setEvent_type(cursor.getString(index_event_type));
				records.add(r);
				
		}	
		cursor.close();
		return records;
	}
	
	/**
	 * Replaces the passwords of one device: its old rows are deleted, then each list entry is
	 * inserted, so an empty list leaves the device with none, as clearPasswordTemp does.
	 */
	public void updatePasswordTemp(String deviceId, ArrayList<Password_Temp> password_temp_list)throws SQLException {
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_PASSWORD+" where "+KEY_DEVICEID+" = ?", args(deviceId));
		for(Password_Temp password : password_temp_list){
				createTempPassword(password);	
		}
	}
	
	public void clearPasswordTemp(String deviceId)throws SQLException {
		ourDatabase.execSQL("delete from "+DATABASE_TABLE_PASSWORD+" where "+KEY_DEVICEID+" = ?", args(deviceId));
	}

	
	/**
	 * Same newest-first walk as getRecords, keeping only the rows of this device; the filter runs
	 * in Java over the whole table.
	 */
	public LinkedList<Record> getRecords(String deviceId)throws SQLException {	
		String[] temp = {KEY_RECORDID,KEY_EVENT, KEY_EVENT_TYPE, KEY_DATE,KEY_DEVICEID};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_RECORD, temp, null, null, null, null, KEY_DATE+" ASC");
		LinkedList<Record> records = new LinkedList<Record>();
		int index_id = cursor.getColumnIndex(KEY_RECORDID);
		int index_event = cursor.getColumnIndex(KEY_EVENT);
		int index_event_type = cursor.getColumnIndex(KEY_EVENT_TYPE);
		int index_date = cursor.getColumnIndex(KEY_DATE);
		int index_deviceid = cursor.getColumnIndex(KEY_DEVICEID);
		
		
		for(cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()){		
			Long time = cursor.getLong(index_date);
			if(cursor.getString(index_deviceid).equals(deviceId)){
				Record r = new Record(cursor.getLong(index_id),cursor.getString(index_event),cursor.getString(index_deviceid),new Date(time));
				r.setEvent_type(cursor.getString(index_event_type));
				records.add(r);
			}
				

		}	
		cursor.close();
		return records;
	}
	
	/**
	 * No ORDER BY is given, so the list is the reverse of the cursor's order; only rows for this
	 * device are kept, and a non-numeric used flag makes parseInt throw.
	 */
	public LinkedList<Password_Temp> getPasswordsTemp(String deviceId)throws SQLException {

		String[] temp = {KEY_PASSWORDID, KEY_PASSWORD, KEY_DEVICEID, KEY_PASSWORD_USED};
		Cursor cursor = ourDatabase.query(DATABASE_TABLE_PASSWORD, temp, null, null, null, null, null);
		LinkedList<Password_Temp> password_list = new LinkedList<Password_Temp>();
		int index_passwordid = cursor.getColumnIndex(KEY_PASSWORDID);
		int index_password = cursor.getColumnIndex(KEY_PASSWORD);
		int index_deviceid = cursor.getColumnIndex(KEY_DEVICEID);
		int index_password_used = cursor.getColumnIndex(KEY_PASSWORD_USED);
		
		for(cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()){	
			if(cursor.getString(index_deviceid).equals(deviceId)){
				password_list.add(new Password_Temp(cursor.getString(index_passwordid),cursor.getString(index_password),cursor.getString(index_deviceid), Integer.parseInt(cursor.getString(index_password_used))));
			}
		}	
		
		cursor.close();
		return password_list;
	}

	
	/**
	 * Creates and versions the database file named DATABASE_NAME; open() builds one and obtains
	 * the writable database from it.
	 */
	private static class DbHelper extends SQLiteOpenHelper{
		
		public DbHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}
		
		/**
		 * Runs when the database has no schema yet; NOT NULL columns make inserts that leave them
		 * null fail, while bridge number, start time, expire time and event type may be null.
		 */
		public void onCreate(SQLiteDatabase db){
			db.execSQL("CREATE TABLE " +  DATABASE_TABLE_CLIENT  +" ("+ 
				KEY_ROWID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				KEY_CLIENTID+" TEXT NOT NULL, "+
				KEY_CLIENTNAME+" TEXT NOT NULL, "+
				KEY_CLIENTEMAIL+" TEXT NOT NULL);");
			db.execSQL("CREATE TABLE "+ DATABASE_TABLE_DEVICE +" (" +
				KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				KEY_DEVICEID+" TEXT NOT NULL, "+
			    KEY_DEVICENAME+" TEXT NOT NULL, "+
				KEY_DEVICEKEY+" TEXT NOT NULL, "+
				KEY_DEVICEAUTO+" TEXT NOT NULL, "+
				KEY_DEVICE_BATTERY+" TEXT NOT NULL, "+
				KEY_DEVICE_LOCATION+" TEXT NOT NULL, "+
				KEY_DEVICE_CATEGORY+" TEXT NOT NULL, "+
				KEY_DEVICE_VERSION+" TEXT NOT NULL, "+
				KEY_DOWNLOAD_VERSION+" TEXT NOT NULL, "+
				KEY_ID+" TEXT NOT NULL, "+
				KEY_BRIDGENUM+" TEXT, "+
				KEY_ON_OFF_RSSI_LIMIT+" TEXT NOT NULL);");
			db.execSQL("CREATE TABLE "+ DATABASE_TABLE_MAPPING +" (" +
				KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				KEY_DEVICEID+" TEXT NOT NULL, "+
			    KEY_CLIENTEMAIL+" TEXT NOT NULL, "+
				KEY_KEYTYPE+" TEXT NOT NULL, "+
				KEY_KEYSTATUS+" TEXT NOT NULL, "+
				KEY_SENTBY+" TEXT NOT NULL, "+
			    KEY_STARTTIME+" TEXT, "+
			    KEY_EXPIRETIME+" TEXT );");
			db.execSQL("CREATE TABLE "+ DATABASE_TABLE_RECORD +" (" +
					KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					KEY_RECORDID+" LONG NOT NULL, "+
					KEY_EVENT+" TEXT NOT NULL, "+
					KEY_EVENT_TYPE+" TEXT, "+
					KEY_DEVICEID+" TEXT NOT NULL, "+
					KEY_DATE+" LONG NOT NULL);");
			db.execSQL("CREATE TABLE "+ DATABASE_TABLE_PASSWORD +" (" +
					KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
					KEY_PASSWORDID+" TEXT NOT NULL, "+
					KEY_PASSWORD+" TEXT NOT NULL, "+
					KEY_DEVICEID+" TEXT NOT NULL, "+
					KEY_PASSWORD_USED+" TEXT NOT NULL);");
		}
		/**
		 * Any version change discards every table and its rows and recreates the schema from
		 * onCreate; nothing is migrated.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CLIENT);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPPING);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RECORD);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PASSWORD);
			onCreate(db);
		}
	}
	
	/**
	 * Must be called before any other method, because it sets ourHelper and ourDatabase;
	 * getWritableDatabase creates or upgrades the file as needed, and the instance is returned so
	 * calls can be chained.
	 */
	public synchronized DatabaseImp open() throws SQLException{
		ourHelper = new DbHelper(ourContext);
		ourDatabase = ourHelper.getWritableDatabase();
		return this;
	}

}
