/*
 * Holds the user id set at construction; there is no setter, so it cannot change afterwards.
 */
package com.sydelix.account.model;

/**
 * 判断会话是否过期的请求：要检查的用户。
 */
public class OnlineUserRequest {

	private String userId;

	public OnlineUserRequest(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
