package com.dortanex.quickbox.engine;

import java.util.Map;

/**
 * Both calls hand back the server's reply text as is, without parsing.
 */
public interface OrderEngine {

	/**
	 * 生成订单
	 * 
	 * @param param
	 * @return
	 */
	public String order(Map<String, String> param);

	/**
	 * 取消订单
	 * 
	 * @param param
	 * @return
	 */
	public String cancelOrder(Map<String, String> param);

}
