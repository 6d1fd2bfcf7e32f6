/*
 * Three relationship states between users.
 */
package com.torneza.model;

public enum Relationship {
	NORMAL, FRIEND, FRIEND_REQUEST;
}
