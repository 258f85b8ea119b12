/*
 * Serializable pair of String fields, from and username, each read and written through a plain
 * getter and setter.
 */
package app.model;

import java.io.Serializable;

public class UserAccount implements Serializable {

	private String from;
	private String username;

	public String getFrom() {
		return from;
	}

	public String getUsername() {
		return username;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
