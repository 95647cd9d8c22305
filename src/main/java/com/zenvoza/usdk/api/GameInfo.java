/*
 * Holds the server and role that the game passes to a plug-in's onSubmitGameInfo and exit. All
 * five values are plain strings, level included, set once in the constructor and only read after
 * that; getRoldName returns roleName.
 */
package com.zenvoza.usdk.api;

/**
 * The role and server that the game reports to the channel.
 */
public class GameInfo {
	private String serverId;
	private String serverName;
	private String roleId;
	private String roleName;
	private String roleLevel;

	public GameInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
		this.serverId = serverId;
		this.serverName = serverName;
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
	}

	public String getServerId() {
		return serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getRoldName() {
		return roleName;
	}

	public String getRoleLevel() {
		return roleLevel;
	}
}
