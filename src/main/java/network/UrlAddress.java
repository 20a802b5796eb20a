package network;

public class UrlAddress {
    //专门存放HttpUrl的地址
    
    /**登陆**/
    public static final String authentication_login= "https://lockservice.example/authentication_login";
    /**
     * Used as a plain constant like the URLs, and compiled into callers in the same way.
     */
    public static final String appsecret = "APP_SECRET";
    
    public static final String getdeviceInfo = "https://www.lockservice.example/get_deviceInfo";
    
    public static final String getallrecords = "https://www.lockservice.example/api/getallrecords";
    
    public static final String addpwd = "https://www.lockservice.example/api/add_pwd";
    
    /**
     * The only entry with a trailing slash, so callers that append a path segment get no doubled
     * or missing separator.
     */
    public static final String yuanchengmima = "https://203.0.113.10/app/gongyu/device/";
    
    public static final String register = "https://www.lockservice.example/api/user/sbaandroid";
    
    /**新建android注册的接口**/
    public static final String Lastregister = "https://www.lockservice.example/user_register";
    
    /**判断用户名是否存在的接口**/
    public static final String landUrl = "https://www.lockservice.example/user_exist";
    /**用户名密码验证接口**/
    public static final String verify ="https://www.lockservice.example/verify_account";
    
    /**更新电池信息URL提交电量**/
    public static final String battery = "https://www.lockservice.example/update_device_battery";
    
    /**修改密码以及找回密码的url的地址**/
    public static final String zhaohuipwd = "https://www.lockservice.example/submit_account_reset_pw";
    
     public static final String update_password = "https://www.lockservice.example/update_password";
     
     public static final String reset_password ="https://www.lockservice.example/reset_password"; 
    
     public static final String syncUrl ="https://www.lockservice.example/sync_device";
     
     public static final String updatanickname ="https://lockservice.example/update_nickname";
     
     public static final String update_devicename = "https://www.lockservice.example/update_devicename";
    
     public static final String send_key = "https://www.lockservice.example/send_key";
     
     public static final String DeviceDelete = "https://www.lockservice.example/delete_self_key";
     
     public static final String delete_key = "https://lockservice.example/delete_key";
     
     public static final String AddLock ="https://www.lockservice.example/setup_device";
     
     public static final String shengji = "https://lockservice.example/android_source_file";
     public static final String versionnumber = "https://www.lockservice.example/android_version";
     public static final String UploadVersionNumber = "https://lockservice.example/app_version";
     
     public static final String getmessage = "https://lockservice.example/message/get_message";
     
     public static final String push_record = "https://www.lockservice.example/push_record";
     
     public static final String updatedevicebridgenum = "https://www.lockservice.example/update_device_bridgenum";
     
     /**
      * The plural endpoint, separate from send_key above.
      */
     public static final String send_keys = "https://www.lockservice.example/send_keys";
}
