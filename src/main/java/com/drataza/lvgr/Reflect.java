/*
 * Static helpers for reflective field and method lookup and for adding or removing a string
 * prefix, plus three process-wide flags. The lookup helpers print exceptions and return null
 * instead of throwing, so callers must handle null. withPrefix relies on stripPrefix and caps its
 * result at 32 bytes.
 */
package com.drataza.lvgr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

final class Reflect {
	/**
	 * Each setter stores any nonzero argument as 1, so these flags only ever hold 0 or 1.
	 */
	private static int apFlag = 0;
	private static int tetherFlag = 0;
	private static int savedStateFlag = 0;
	
	static int getApFlag() {
		return apFlag;
	}
	
	static Object getFieldValue(final Class<?> c,final Object inst,final String fieldName) {
		try {
			// getField finds only public fields, including inherited ones; a null inst works only
			// for static fields.
			final Field field = c.getField(fieldName);
			if (field != null) {
				try {
					field.setAccessible(true);
					return field.get(inst);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	static Object getMethod(final Class<?> reflectClass,final String methodName,final Class<?> ...argTypes) {
		try {
			// Matches a public method by name and exact parameter types, including inherited ones.
			Method m = reflectClass.getMethod(methodName, argTypes);
			if (m != null)
				return m;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	static String stripPrefix(final String prefix,final String str) {
		// A null str gives null; a null prefix, or a str without the prefix, gives str unchanged.
		if (str == null || prefix == null) {
			if (str == null)
				return null;
		} else if (str.startsWith(prefix)) {
			return str.substring(prefix.length());
		}
		return str;
	}
	
	static void setApFlag(final int apFlag) {
		Reflect.apFlag = apFlag == 0 ? 0 : 1;
	}
	
	static int getTetherFlag() {
		return tetherFlag;
	}
	
	static String withPrefix(final String prefix,final String str) {
		String dest = null;
		// The prefix is added only when missing: prefix "AP-" with "cam" gives "AP-cam", while
		// "AP-cam" stays as it is.
		if (str != null && prefix != null && !str.startsWith(prefix)) {
			dest = String.format("%s%s", new Object[] { prefix, str });
		} else if (str != null) {
			dest = str;
		}
		if (dest != null) {
			// Past 32 bytes in the default charset, the unprefixed text is cut to 32 minus the
			// prefix's byte length and the prefix is put back in front. For example, "AP-" plus a
			// 40-byte name keeps 29 bytes of the name.
			if (32 < dest.getBytes().length) {
				if (prefix == null)
					dest = new String(Arrays.copyOf(str.getBytes(), 32));
				else
					dest = prefix + new String(Arrays.copyOf(stripPrefix(prefix, str).getBytes(), 32 - prefix.getBytes().length));
			}
		}
		return dest;
	}
	
	static void setTetherFlag(final int tetherFlag) {
		Reflect.tetherFlag = tetherFlag == 0 ? 0 : 1;
	}
	
	static int getSavedStateFlag() {
		return Reflect.savedStateFlag;
	}
	
	static void setSavedStateFlag(final int savedStateFlag) {
		Reflect.savedStateFlag = (savedStateFlag == 0 ? 0 : 1);
	}
	
}
