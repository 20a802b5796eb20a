/*
 * Holds one lock device and the list of Client objects attached to it, and builds itself from a
 * server JSON object. convertFromJSONDevice fills the fields in a fixed order inside one try
 * block. If a key is missing, the JSONException is printed and the partly filled Device is still
 * returned. Fields after the failing key keep their Java defaults, null or 0. Clients are kept
 * unique by equals-based contains checks before each add or remove.
 */
package model;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	String id;
	String name;
	String key;
        String type;
	int auto_connect;
	String battery;
	String location;
        String typecode;
        int version_device;
        int version_download;
        /**
         * Not read from JSON; convertFromJSONDevice sets it to 85.
         */
        int on_off_rssi_limit;
        /**
         * Numeric id from the JSON "id" key, kept apart from the string id taken from "device_id".
         */
        int deviceId;
        String bridgeNum;
        // client list
	LinkedList<Client> clients = new LinkedList<Client>();

	/**
	 * contains relies on Client.equals and scans the list, so duplicates are judged by that equals
	 * and each add costs time linear in the client count.
	 */
	public void addClient(Client c) {
		if (!clients.contains(c))
			clients.add(c);
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller alter this device's clients.
	 */
	public LinkedList<Client> getClients() {
		return clients;
	}

	public void removeClient(Client c) {
		if (clients.contains(c))
			clients.remove(c);
	}

	/**
	 * Replaces the list reference; passing null makes later addClient or removeClient calls throw.
	 */
	public void setClients(LinkedList<Client> clients) {
		this.clients = clients;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getAuto_connect() {
		return auto_connect;
	}

	public void setAuto_connect(int auto_connect) {
		this.auto_connect = auto_connect;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTypecode() {
		return typecode;
	}

	public void setTypecode(String typecode) {
		this.typecode = typecode;
	}

	public int getVersion_device() {
		return this.version_device;
	}

	public void setVersion_device(int version_device) {
		this.version_device = version_device;
	}

	public int getVersion_download() {
		return this.version_download;
	}

	public void setVersion_download(int version_download) {
		this.version_download = version_download;
	}

	public int getOn_off_rssi_limit() {
		return this.on_off_rssi_limit;
	}

	public void setOn_off_rssi_limit(int on_off_rssi_limit) {
		this.on_off_rssi_limit = on_off_rssi_limit;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String _type) {
		this.type = _type;
	}

        public int getDeviceId(){
            return deviceId;
        }
        public void setDeviceId(int _id){
            this.deviceId = _id;
        }
                public String getBridgeNum(){
            return bridgeNum;
        }
        public void setBridgeNum(String brg){
            this.bridgeNum = brg;
        }
	/**
	 * Returns null only for null input. For example, if "location" is missing, id, key and battery
	 * are set while typecode, version_device, deviceId and bridgeNum stay null or 0.
	 */
	public static Device convertFromJSONDevice(JSONObject json) {
		if (json == null)
			return null;

		Device d = null;
		d = new Device();
		try {
			// getString also reads a number or a JSON null, as text ("3", "null").
			d.id = json.getString("device_id");
			// The JSON name is not read, so name is always empty here until setName is called.
			d.name = "";
			d.key = json.getString("device_key");
			d.battery = json.getString("device_battery");
			d.location = json.getString("location");
			d.typecode = json.getString("typecode");
			d.version_device = json.getInt("device_version");
                        d.on_off_rssi_limit=85; 
                        d.deviceId = json.getInt("id");
                        d.bridgeNum = json.getString("bridgeNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return d;
	}
}
