/*
 * Base class for AsyncTasks that start only when NetUtil.checkNet reports a connection. Otherwise
 * the optional listener runs first, and then a short Toast is shown.
 */
package com.dortanex.quickbox.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dortanex.quickbox.net.NetUtil;

public abstract class MyHttpTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private NoNetworkListener noNetworkListener;

	/**
	 * 判断当前网络情况：
	 * 
	 * 若此时网络可用，则调用父类的execute方法；
	 * 
	 * 若此时网络不可用，通知监听器并用Toast提示用户。  
	 * **/
	public final AsyncTask<Params, Void, Result> executeProxy(Context context, Params... params) {
		AsyncTask<Params, Void, Result>  task = null;
		// checkNet may also refresh the GlobalParams proxy settings. Like execute, this call must
		// be made on the UI thread.
		if(NetUtil.checkNet(context)) {
			task =  execute(params);
		} else {
			if(noNetworkListener != null) {
				noNetworkListener.doSomething();
			}
			Toast.makeText(context, "没有连接网络！", Toast.LENGTH_SHORT).show();
		}
		// Returns null when there was no network, so callers must check before using the task.
		return task;
	}

	public void setNoNetworkListener(NoNetworkListener noNetworkListener) {
		this.noNetworkListener = noNetworkListener;
	}

	public static interface NoNetworkListener {
		
		public void doSomething();
	}
	
}
