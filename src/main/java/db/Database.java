/*
 * Declares the storage contract the app codes against for devices, clients, the mappings that bind
 * a client to a device, temporary passwords and records, with no implementation here. Callers look
 * rows up by string identifiers or emails, write single objects, and reconcile whole lists from a
 * server through the bulk sync and save methods. Every method but updateMappingStatus declares
 * android.database.SQLException, which is unchecked, so callers are never forced to catch it.
 */
package db;

import android.database.SQLException;

import java.util.ArrayList;
import java.util.LinkedList;

import model.Client;
import model.Device;
import model.Mapping;
import model.Password_Temp;
import model.Record;

/**
 * Sibling methods take the same two identifiers in different orders, so check each parameter list
 * before calling or implementing.
 */
public interface Database {
    //table device
    boolean deviceExist(String deviceId)throws SQLException;
    LinkedList<Device> getDevices(String userId)throws SQLException;
    /**
     * Takes the email first and the device id second, while getClient takes the same pair the
     * other way round.
     */
    Device getDevice(String email,String deviceId)throws SQLException;
    String retrieveDeviceName(String deviceId)throws SQLException;
    long createDevice(Device d,Client c)throws SQLException;
    String getDownloadVersion(String deviceId)throws SQLException;
    void updateDownloadVersion(String deviceId, String update_version) throws SQLException;
    /**
     * Receives three server lists and the owning user id in one call, so an implementation sees
     * clients, mappings and devices together.
     */
    void syncDevice(ArrayList<Client> clients, ArrayList<Mapping> key_list, ArrayList<Device> devices, String userId) throws SQLException;
    void syncLocalMappings_Device(ArrayList<Mapping> mappings, ArrayList<Device> devices, String userId) throws SQLException;
    void setDeviceName(String device_id, String new_name)throws SQLException;
    void setDeviceBattery(String device_id, String battery) throws SQLException ;
    String getDeviceBattery(String device_id) throws SQLException ;
    void setDeviceAuto(String device_id, String status) throws SQLException ;
    String device_auto_connect(String device_id) throws SQLException;
    LinkedList<Device> getActiveDevices(String clientId)throws SQLException;
    /**
     * Overload of the single-argument form that takes both a device id and a user id.
     */
    LinkedList<Device> getActiveDevices(String device_id,String user_id)throws SQLException;
    LinkedList<String> getActiveIds(String clientId)throws SQLException;
    LinkedList<String> getAutoDeviceIds(String userId) throws SQLException ;
    /**
     * Returns a count as an int for the given client, device and status string, rather than a
     * list.
     */
    int getKeyNumStatus(String clientEmail,String deviceId,String status)throws SQLException;
    int getDeviceNumStatus(String clientEmail,String status)throws SQLException;
    String getDeviceVersion(String device_id) throws SQLException ;
    void updateDeviceVersion(String deviceId, String version) throws SQLException ;
    String getDeviceLocation(String device_id) throws SQLException ;
    void updateDeviceLocation(String deviceId, String location) throws SQLException ;
    //table client
    boolean clientExist(String clientId)throws SQLException;
    boolean clientPending(String clientId)throws SQLException;
    boolean clientBounded(String clientEmail,String deviceId)throws SQLException;
    String retrieveClientId(String userId)throws SQLException;
    String retrieveClientName(String userId)throws SQLException;
    ArrayList<Client> getClients(String userId,String deviceId)throws SQLException;
    Client getClient(String deviceId,String clientEmail)throws SQLException;
    ArrayList<Client> allClients(String userId)throws SQLException;
    /**
     * Argument order flips here: retrieveKeyType takes the email then the device id, while
     * retrieveKeyStatus and retrieveKeySender take the device id then the email.
     */
    String retrieveKeyType(String clientEmail,String deviceId)throws SQLException;
    String retrieveKeyStatus(String deviceId,String clientEmail)throws SQLException;
    String retrieveKeySender(String deviceId,String clientEmail)throws SQLException;
    long createClient(Client user)throws SQLException;
    void receiveKey(String clientEmail, String deviceId, String deviceName)throws SQLException;
    String retrieveKey(String deviceId)throws SQLException;
    String retrievePasswordUsed(String passwordId)throws SQLException;
    /**
     * The only method declared without throws SQLException; since that exception is unchecked,
     * callers see no compile-time difference.
     */
    void updateMappingStatus(String deviceId,String clientEmail,String status);
    void updatePasswordUsed(String passwordId, int used) throws SQLException ;
    void updatePasswordTemp(String deviceId, ArrayList<Password_Temp> password_temp_list) throws SQLException ;
    void updateClient(String userId,Client user)throws SQLException;
    void updateClientName(Client c)throws SQLException;
    //table mapping
    boolean mappingExist(String clientEmail,String deviceId) throws SQLException;
    void setClientNickname(String userID, String defaultName) throws SQLException ;
    /**
     * Takes a client id rather than an email, and puts the device id first, unlike deleteClient
     * below.
     */
    void deleteMapping(String deviceId,String clientId)throws SQLException;
    void createRecord(Record record)throws SQLException;
    void createTempPassword(Password_Temp pre_pass) throws SQLException ;
    void clearPasswordTemp(String deviceId) throws SQLException ;
    LinkedList<Password_Temp> getPasswordsTemp(String deviceId) throws SQLException ;
    void sendKey(Client c, Mapping mapping) throws SQLException;
    /**
     * Takes four server lists plus a user string, making it the widest write in the contract.
     */
    void save_ServerToDB(ArrayList<Client> clients, ArrayList<Mapping> key_list, ArrayList<Device> devices,ArrayList<Record>records,String user) throws SQLException;
	void syncRecord(ArrayList<Record> serverRecords) throws SQLException;
    void syncLocalMappings_Key(ArrayList<Mapping> mappings) throws SQLException;
    void syncKey(ArrayList<Client> key_list, ArrayList<Mapping> mappings) throws SQLException; 
    /**
     * The no-argument overload returns an ArrayList, whereas the device-scoped overload returns a
     * LinkedList.
     */
    ArrayList<Record> getRecords() throws SQLException;
	LinkedList<Record> getRecords(String deviceId) throws SQLException;
	void deleteClient(String clientEmail,String deviceId)throws SQLException;
	void deleteClientWithDevice(String device_id,String user_id)throws SQLException;
	void clearRecord() throws SQLException;
}
