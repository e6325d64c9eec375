/*
 * Keeps the running service in a static field so static callers can promote it to the foreground
 * through reflection. onCreate publishes the instance, startForegroundCompat uses it, and
 * onDestroy leaves the foreground and then clears the instance.
 */
package com.dortanex.quickbox.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dortanex.quickbox.util.ReflectUtils;

/**
* 通过反射调用startForeground/stopForeground,让Service以前台方式运行
*/
public class MyService extends Service {
	
	private static MyService sInstance;
	/**
	 * Starts true and is cleared after the first promotion. Nothing shown sets it back, so later
	 * calls do nothing, even for a recreated service.
	 */
	private static boolean sState = true;
	
    public static synchronized MyService getInstance(){
    	return sInstance;
    }
	
    private static synchronized void setInstance(MyService s){
        sInstance = s;
    }

    @Override
    public void onCreate() {
        setInstance(this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A compatibility method for android.app.Service.startForeground()
     */
    public static void startForegroundCompat(int id, Notification notification) {
    	// Before onCreate has run there is no instance, so the call is ignored and sState stays
    	// true.
    	if(sInstance != null && sState){
    		// startForeground exists from API level 5; below that level, sState is still cleared.
    		if (Build.VERSION.SDK_INT >= 5) {
    			ReflectUtils.invoke(Void.class, Service.class, "startForeground", 
    		            new Class[] {int.class, Notification.class}, sInstance, new Object[]{id, notification});
    		}
    		sState = false;
    	}
        
    }

    /**
	* This is a wrapper around the stopForeground method, called via
	* reflection when it is available.
	*/
	private void stopForegroundCompat() {
		if(sInstance != null && Build.VERSION.SDK_INT >= 5){
			ReflectUtils.invoke(Void.class, Service.class, "stopForeground", 
		            new Class[] { boolean.class }, sInstance, new Object[]{true});
		}
	}

    @Override
    public void onDestroy() {
    	// This must run before setInstance(null) because it acts on sInstance; passing true also
    	// removes the notification.
    	stopForegroundCompat();
        setInstance(null);
        super.onDestroy();
    }
}
