package com.dortanex.quickbox.engine;

import java.util.Map;

/**
 * Returns the server's status text, or an empty string when nothing comes back.
 */
public interface CheckoutEngine {

	/**
	 * 查询订单状态
	 * 
	 * @param param
	 * @return
	 */
	public String checkout(Map<String, String> param);

}
