/*
 * Turns connectivity broadcasts into one of four NetType values and tells a listener when the
 * value changes. bind registers the receiver, adopts the Context as the listener if it implements
 * the interface, and at once reports the current type with isCheckOnDemand true. Later broadcasts
 * report only changes, with false. unbind must be given the Context the receiver was registered
 * on.
 */
package com.dortanex.quickbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dortanex.quickbox.ConstantValue;
import com.dortanex.quickbox.net.NetUtil;

public class ConnectivityReceiver extends BroadcastReceiver implements ConstantValue{

	/**
	 * Set by bind; resetNetType needs it, so bind must be called before any broadcast or check
	 * arrives.
	 */
	private Context context;
	/**
	 * Last type reported from onReceive. The on-demand check in bind does not update it, so the
	 * first broadcast compares against NET_NONE.
	 */
	private NetType currentNetType = NetType.NET_NONE;
	private OnNetworkAvailableListener onNetworkAvailableListener;

	/**
	 * The argument is not stored; the Context comes from bind instead.
	 */
	public ConnectivityReceiver(Context context) {
	}

	public void bind(Context context) {
		this.context = context;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, mFilter);// 注册网络监听
		// The listener must be set before checkConnectionOnDemand, or the initial report is
		// skipped.
		if(context instanceof OnNetworkAvailableListener){
			setOnNetworkAvailableListener((OnNetworkAvailableListener)context);
		}
		checkConnectionOnDemand();
	}

	public void unbind(Context context){
		context.unregisterReceiver(this);// 撤销注册网络监听
	}

	private void checkConnectionOnDemand() {
		if (onNetworkAvailableListener != null) {
			onNetworkAvailableListener.onNetworkChange(resetNetType(),true);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetType newNetType = resetNetType();
		// currentNetType only moves when a listener exists, so a change seen without a listener is
		// reported again once one is attached.
		if (!newNetType.equals(currentNetType)) {
			if (onNetworkAvailableListener != null) {
				onNetworkAvailableListener.onNetworkChange(newNetType,false);
				currentNetType = newNetType;
			}
		}
	}

	/** 网络状态通知 */
	public void setOnNetworkAvailableListener(OnNetworkAvailableListener onNetworkAvailableListener) {
		this.onNetworkAvailableListener = onNetworkAvailableListener;
	}

	/**
	 * 设置网络类型
	 * */
	private NetType resetNetType(){
		WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifi_service.getConnectionInfo();
	    NetType newNetType = NetType.NET_NONE;
		// Wi-Fi takes precedence: with both networks connected, the type is always a Wi-Fi one.
		if (NetUtil.isWIFIConnected(context)) {
			String currentSSID = wifiInfo.getSSID();
			// A connected Wi-Fi with an empty SSID is reported as NET_NONE.
			if(!TextUtils.isEmpty(currentSSID)){
				// Android puts the SSID in double quotes; they are left out of the match.
				currentSSID = currentSSID.replace("\"", "").toUpperCase();
				// For example, a network named "xyz" is compared as XYZ against SSID_PERFIX using
				// endsWith.
				if(currentSSID.endsWith(SSID_PERFIX)){
					newNetType = NetType.WIFI_YULE;
				}else{
					newNetType = NetType.WIFI_WWW;
				}
			}else{
				newNetType = NetType.NET_NONE;
			}
		} else if (NetUtil.isMobileConnected(context)) {
			newNetType = NetType.G3OR2;
		} else {
			newNetType = NetType.NET_NONE;
		}
		return newNetType;
	}

	public enum NetType {
		/**YULE信号源WIFI*/
		WIFI_YULE,
		/**外网WIFI*/
		WIFI_WWW,
		/**2G或者3G网络*/
		G3OR2,
		/*没有获取到网络*/
		NET_NONE
	}
	/**
	 * 网络可用通知接口
	 * */
	public interface OnNetworkAvailableListener {
		/** 
		 * 返回网络信息 
		 *@param isCheckOnDemand true当是在绑定时主动检查网络时调用
		 */
		public void onNetworkChange(NetType netType, boolean isCheckOnDemand);
		
		/** 所有网络均不可用 */
		public void onNetworkUnavailable();
	}

}
