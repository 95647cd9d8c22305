package com.zenvoza.usdk.api;

/**
 * A verified user, as the game gets it after login.
 */
public class UserInfo {
	private String userId;
	private String token;

	public UserInfo(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
