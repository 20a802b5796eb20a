package db;

import android.database.SQLException;

import java.util.ArrayList;
import java.util.LinkedList;

import model.Client;
import model.Device;
import model.Mapping;
import model.Password_Temp;
import model.Record;

public interface Database {
    //table device
    boolean deviceExist(String deviceId)throws SQLException;
    LinkedList<Device> getDevices(String userId)throws SQLException;
    Device getDevice(String deviceId,String userId)throws SQLException;
    String retrieveDeviceName(String deviceId)throws SQLException;
    long createDevice(Device device,Client mapping)throws SQLException;
    String getDownloadVersion(String deviceId)throws SQLException;
    void updateDownloadVersion(String deviceId, String update_version) throws SQLException;
    void syncDevice(ArrayList<Client> clients, ArrayList<Mapping> key_list, ArrayList<Device> devices, String userId) throws SQLException;
    void syncLocalMappings_Device(ArrayList<Mapping> mappings, ArrayList<Device> devices, String userId) throws SQLException;
    void setDeviceName(String device_id, String new_name)throws SQLException;
    void setDeviceBattery(String device_id, String battery) throws SQLException ;
    String getDeviceBattery(String device_id) throws SQLException ;
    void setDeviceAuto(String device_id, String status) throws SQLException ;
    String device_auto_connect(String device_id) throws SQLException;
    LinkedList<Device> getActiveDevices(String clientId)throws SQLException;
    LinkedList<Device> getActiveDevices(String device_id,String user_id)throws SQLException;
    LinkedList<String> getActiveIds(String clientId)throws SQLException;
    LinkedList<String> getAutoDeviceIds(String userId) throws SQLException ;
    int getKeyNumStatus(String type_code,String clientId,String senderId)throws SQLException;
    int getDeviceNumStatus(String device_id,String userId)throws SQLException;
    String getDeviceVersion(String device_id) throws SQLException ;
    void updateDeviceVersion(String deviceId, String version) throws SQLException ;
    String getDeviceLocation(String device_id) throws SQLException ;
    void updateDeviceLocation(String deviceId, String location) throws SQLException ;
    //table client
    boolean clientExist(String clientId)throws SQLException;
    boolean clientPending(String clientId)throws SQLException;
    boolean clientBounded(String deviceId,String userId)throws SQLException;
    String retrieveClientId(String userId)throws SQLException;
    String retrieveClientName(String userId)throws SQLException;
    ArrayList<Client> getClients(String userId,String deviceId)throws SQLException;
    Client getClient(String clientId,String userId)throws SQLException;
    ArrayList<Client> allClients(String userId)throws SQLException;
    String retrieveKeyType(String userId,String author)throws SQLException;
    String retrieveKeyStatus(String userId,String author)throws SQLException;
    String retrieveKeySender(String userId,String author)throws SQLException;
    long createClient(Client user)throws SQLException;
    void receiveKey(String device_id, String user_id, String type_code)throws SQLException;
    String retrieveKey(String user_id)throws SQLException;
    String retrievePasswordUsed(String user_id)throws SQLException;
    void updateMappingStatus(String user_id,String device_id,String userStatus);
    void updatePasswordUsed(String user_id, int N) throws SQLException ;
    void updatePasswordTemp(String user_id, ArrayList<Password_Temp> list) throws SQLException ;
    void updateClient(String userId,Client user)throws SQLException;
    void updateClientName(Client mapping)throws SQLException;
    //table mapping
    boolean mappingExist(String deviceId,String clientId) throws SQLException;
    void setClientNickname(String userID, String defaultName) throws SQLException ;
    void deleteMapping(String deviceId,String clientId)throws SQLException;
    void createRecord(Record record)throws SQLException;
    void createTempPassword(Password_Temp pre_pass) throws SQLException ;
    void clearPasswordTemp(String user_id) throws SQLException ;
    LinkedList<Password_Temp> getPasswordsTemp(String user_id) throws SQLException ;
    void sendKey(Client mapping, Mapping client) throws SQLException;
    void save_ServerToDB(ArrayList<Client> clients, ArrayList<Mapping> key_list, ArrayList<Device> devices,ArrayList<Record>records,String user) throws SQLException;
	void syncRecord(ArrayList<Record> serverRecords) throws SQLException;
    void syncLocalMappings_Key(ArrayList<Mapping> mappings) throws SQLException;
    void syncKey(ArrayList<Client> key_list, ArrayList<Mapping> mappings) throws SQLException; 
    ArrayList<Record> getRecords() throws SQLException;
	LinkedList<Record> getRecords(String who) throws SQLException;
	void deleteClient(String device_id,String user_id)throws SQLException;
	void deleteClientWithDevice(String device_id,String user_id)throws SQLException;
	void clearRecord() throws SQLException;
}
