// Stand-in for afinal's download callback (net.tsz.afinal.http.AjaxCallBack): the four hooks the
// app's DownloadFile calls and the download tasks override. Written from the callers.
package net.tsz.afinal.http;

/**
 * Download callback whose four hooks do nothing unless a subclass overrides them.
 */
public abstract class AjaxCallBack<T> {

	public AjaxCallBack() {
	}

	/** Before the transfer starts. */
	public void onStart() {
	}

	/** Progress: count = total bytes, current = bytes received so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
