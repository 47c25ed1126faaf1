package com.fw.gps.model;

/**
 * One user of the user tree, as a row of UserList.
 */
public class User {

	public int userId, parentId, depth, expanded;

	public String userName;
}
