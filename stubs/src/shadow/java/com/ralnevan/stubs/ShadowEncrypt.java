/*
 * Stand-in for the native half of Encrypt (library "ralnevan", not in this repository), as a
 * Robolectric shadow: MD5 as lower-case hex (as the stand-in server checks it) and Base64, computed in Java.
 */
package com.ralnevan.stubs;

import com.ralnevan.android.utils.Encrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;

@Implements(Encrypt.class)
public class ShadowEncrypt {

	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(Encrypt.class, "instance", ReflectionHelpers.callConstructor(Encrypt.class));
	}

	@Implementation
	protected static String encode2Hex(String encStr) throws Exception {
		return SdkServer.md5Hex(encStr);
	}

	@Implementation
	protected static String encode(byte[] encStr) {
		return Base64.getEncoder().encodeToString(encStr);
	}
}
