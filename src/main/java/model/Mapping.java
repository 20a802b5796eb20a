/*
 * Holds one key mapping between a user email and a device, with its type, status, sender, start
 * and expiry times, device name and RSSI limit, and builds it from server JSON. The converter
 * fills the fields in order and, when a key is missing, prints the exception and returns the
 * partly filled Mapping. auto_connect is never read from JSON and stays 0 unless set later.
 */
package model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Mapping {
    String email;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    String type;
    String device_id;
    String status;
    String sent_by;
    String start_time;
    String expire_time;

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }
    
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSent_by() {
        return sent_by;
    }

    public void setSent_by(String sent_by) {
        this.sent_by = sent_by;
    }
    
    int auto_connect;
    public int getAuto_connect() {
        return auto_connect;
    }

    public void setAuto_connect(int auto_connect) {
        this.auto_connect = auto_connect;
    }
      
        
    String device_name;
    
    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }
    
    int on_off_rssi_limit;
    public int getOn_off_rssi_limit() {
        return on_off_rssi_limit;
    }

    public void setOn_off_rssi_limit(int on_off_rssi_limit) {
        this.on_off_rssi_limit = on_off_rssi_limit;
    }
    
    /**
     * Returns null only for null input; otherwise always returns a Mapping, even when parsing
     * stopped partway.
     */
    public static Mapping convertFromJSONMapping(JSONObject json)
    {
        if(json == null) return null;

        Mapping m = null;

        m = new Mapping();
        try {
            // getString also reads a number or a JSON null, as text ("3", "null").
            m.device_id = json.getString("device_id");
            m.device_name = json.getString("device_name");
            // getInt also accepts a numeric string such as "85", but it throws for text that is
            // not a number, leaving every later field null.
            m.on_off_rssi_limit = json.getInt("on_off_rssi_limit");
            m.email = json.getString("email");
            m.type = json.getString("type");
            m.status = json.getString("status");
            m.sent_by = json.getString("sent_by");
            m.start_time = json.getString("start_time");
            m.expire_time = json.getString("expire_time");
            
            // Logs both times at error level for every mapping parsed, not only on failure.
            Log.e("start_time", m.start_time + ":" + m.expire_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return m;
    }
}
