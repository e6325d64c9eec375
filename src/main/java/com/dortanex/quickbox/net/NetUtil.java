/*
 * Reports whether Wi-Fi or mobile data is connected, and probes a URL for an HTTP 200 reply.
 * checkNet combines the two connectivity checks. When mobile data is up, it also reads the
 * preferred APN's proxy host and port into GlobalParams, so every caller of checkNet may refresh
 * that shared proxy state as a side effect.
 */
package com.dortanex.quickbox.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dortanex.quickbox.GlobalParams;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {
	
	/**
	 * Content URI whose first row supplies the proxy and port columns that setProxyInfo reads.
	 */
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	
	/**
	 * 检查网络状态
	 * 1.有网络,返回true
	 * 2.无网络,返回false  
	 */
	public static boolean checkNet(Context context) {
		boolean NetBol = false;
		
		// Both checks always run, so a connected mobile network triggers the proxy refresh even
		// while Wi-Fi is also connected.
		NetBol = isWIFIConnected(context);
		boolean APNBol = isMobileConnected(context);
		   
		if(APNBol || NetBol){  // 如果WIFI或者APN已经连接,进行后续操作
			if(APNBol){
				setProxyInfo(context);
			}
			return true;
		}else{
			return false;
		}
	}
	
	private static void setProxyInfo(Context context) {
		ContentResolver resolver = context.getContentResolver();  
		Cursor cursor =  resolver.query(PREFERRED_APN_URI, null, null, null, null); 
		// Only the first row is read; when there is no row, the GlobalParams proxy values keep
		// whatever they held before.
		if(cursor != null && cursor.moveToNext()){  
		   //获取代理IP  
		   String host = cursor.getString(cursor.getColumnIndex("proxy"));  
		   GlobalParams.PROXY_IP = host;
		   //获取代理端口  
		   int port = cursor.getInt(cursor.getColumnIndex("port")); 
		   GlobalParams.PROXY_PORT = port;
		} 
		// The cursor is closed on both paths, whether or not a row was found.
		if(cursor != null){
			cursor.close();
		}
	}

	/**
	 * 判断WIFI是否已连接
	 * */
	public static boolean isWIFIConnected(Context context) {
	     ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	     // A device without this network type yields null, which is treated as not connected.
	     if(networkInfo != null){
	    	 return networkInfo.isConnected();
	     }else{
	    	 return false;
	     }
	}

	public static boolean isMobileConnected(Context context) {
	     ConnectivityManager manager = (ConnectivityManager) context
	             .getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	     if(networkInfo != null){
	    	 return networkInfo.isConnected();
	     }else{
	    	 return false;
	     }
	}
	
	/** 
	* 判断URL是否存在 
	* URL存在返回true,否则返回false 
	*/  
	public static boolean isUrlExisting(String urlStr){   
	
		boolean flag = false; 
	    // This is a blocking network call. Any exception, including a malformed URL or a timeout
	    // (1.5 s to connect, 2 s to read), leaves the result false.
	    try{
	        URL url = new URL(urlStr);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        conn.setConnectTimeout(1500);
	        conn.setReadTimeout(2000);
	        int code = conn.getResponseCode();
	        conn.disconnect();
	        // Only exactly 200 counts; a 204, 404 or 500 all return false.
	        if (code == 200){
	            flag = true;
	        }
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	
	    return flag;
	}  

}
