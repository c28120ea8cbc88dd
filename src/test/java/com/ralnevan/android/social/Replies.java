package com.ralnevan.android.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Callbacks of any of the SDK's callback interfaces that keep what they were called with. */
public final class Replies implements InvocationHandler {

	/** The calls, oldest first: the method's name, then its arguments. */
	public final List<Object[]> calls = new ArrayList<Object[]>();

	public <T> T as(Class<T> type) {
		// The proxy uses the interface's own class loader and sends every method of that interface
		// to this handler.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		// Object methods such as equals, hashCode and toString run on the handler and are never
		// recorded.
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		List<Object> call = new ArrayList<Object>();
		call.add(method.getName());
		// Args are null for a method with no parameters. The record then holds only the name.
		if (args != null) {
			for (Object arg : args) {
				call.add(arg);
			}
		}
		calls.add(call.toArray());
		// Null suits callbacks that return void. A method with a primitive return type would throw
		// a NullPointerException.
		return null;
	}

	/** Lets the native side answer, then the argument (index from 1) of the last call, which must be to the method named. */
	@SuppressWarnings("unchecked")
	public <A> A last(String method, int argument) {
		// Idling first lets answers posted to the main looper be recorded before the last call is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Throws an IndexOutOfBoundsException when nothing has been recorded yet.
		Object[] call = calls.get(calls.size() - 1);
		assertEquals(method, call[0]);
		// Index 0 holds the method name, so argument 1 is the first argument.
		return (A) call[argument];
	}

	public <A> A last(String method) {
		return last(method, 1);
	}

	/** The code of the error of the last call, which must be onError. */
	public int error() {
		return this.<com.ralnevan.android.Error>last("onError").getCode();
	}
}
