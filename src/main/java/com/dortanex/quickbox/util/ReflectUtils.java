/*
 * Runs a reflective call so that any failure comes back as null instead of an exception.
 */
package com.dortanex.quickbox.util;

import java.lang.reflect.Method;

public class ReflectUtils {

	/**
	 * Calls clazz.methodName(parameterTypes) on receiver with args and returns the result as
	 * returnType (null for a void method). A method that is missing or throws is logged and gives
	 * null.
	 */
	public static <T> T invoke(Class<T> returnType, Class<?> clazz,
			String methodName, Class<?>[] parameterTypes, Object receiver,
			Object[] args) {
		try {
			// getMethod finds public methods only, inherited ones included; pass a null receiver
			// for a static method.
			Method method = clazz.getMethod(methodName, parameterTypes);
			// Class.cast on a primitive class such as int.class throws for any value, so pass
			// Integer.class.
			return returnType.cast(method.invoke(receiver, args));
		} catch (Exception e) {
			LogUtil.info(ReflectUtils.class, "invoke " + methodName + " failed: " + e);
			return null;
		}
	}
}
