package com.zenvoza.usdk.api;

/**
 * An order from the game: serverPayData is the JSON that the channel's pay screen takes.
 */
public class PayParams {
	private String serverPayData;

	public PayParams(String serverPayData) {
		this.serverPayData = serverPayData;
	}

	public String getServerPayData() {
		return serverPayData;
	}
}
