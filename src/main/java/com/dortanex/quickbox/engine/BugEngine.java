/*
 * Declares one call that submits bug report parameters as a key-value map.
 */
package com.dortanex.quickbox.engine;

import java.util.Map;

public interface BugEngine {

	/**
	 * 上传Bug
	 * 
	 * @param param
	 */
	public void postBug(Map<String, String> param);

}
