/*
 * Whole-string checks: matches() needs the pattern to cover all of the text, so "12a" is not a
 * number.
 */
package com.sydelix.account.utils;

import java.util.regex.Pattern;

/**
 * 用正则表达式检查输入：数字、邮箱。
 */
public class RegExpValidator {

	private static final Pattern NUMBER = Pattern.compile("[0-9]+");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	public static boolean IsNumber(String text) {
		return NUMBER.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		return EMAIL.matcher(text).matches();
	}
}
