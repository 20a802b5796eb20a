/*
 * Runs once when the app process starts, setting up crash reporting and one shared Volley request
 * queue. The queue is exposed through a static field, so getHttpQueue returns null only before
 * onCreate has run.
 */
package network;

import android.app.Application;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.bugly.crashreport.CrashReport;

public class MyApplication extends Application {
     public static RequestQueue requestQueue;
     
    public void onCreate() {
        super.onCreate();
        Log.i("xml", "执行application");
        // The final false argument turns off the crash reporter's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }
    
    public static RequestQueue getHttpQueue() {
        return requestQueue;
    }
}
