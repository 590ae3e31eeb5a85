package com.drataza.grouprecorder.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * SystemProperties
 * android.os 패키지의 SystemProperties 는 공개 API 가 아니므로 리플렉션으로 접근할 수 있도록 만든 유틸
 *
 */
public class SystemProperties {

	/**
	 * get SystemProperty
	 * @param ctx 어플리케이션 Context (getApplicationContext() 를 이용)
	 * @param name 프로퍼티 키
	 * @param def 기본 설정 값
	 * @return 선택한 필드의 설정 값
	 */
	public static String get(Context ctx, String name, String def) throws IllegalArgumentException
	{
		// Any failure, including a missing class, method or class loader, leaves the caller's
		// default as the result.
		String ret = def;

		try {
			ClassLoader cl = ctx.getClassLoader();
			if(cl != null)
			{
				Class<?> systemPropertiesClass = cl.loadClass("android.os.SystemProperties");
				if(systemPropertiesClass != null)
				{
					Method get = systemPropertiesClass.getMethod("get",
											new Class[] {
												String.class,
												String.class
											});
					// The first argument to invoke is ignored for a static method; name and def
					// are passed through to the hidden get(String, String).
					ret = (String)get.invoke(systemPropertiesClass, name, def);
				}
			}
		} catch (NoSuchMethodException e) {
			ret = def;
		} catch (IllegalArgumentException e) {

			ret = def;
		}
		catch(Exception e)
		{
			ret = def;
		}

		return ret;
	}

}
