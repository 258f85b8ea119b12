/*
 * Serializable container whose public fields group user info, config, notice and device_users
 * accounts.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class LoginResponse implements Serializable {

	public UserInfo            user;

	public AppConfig           config;

	public Notice              notice;

	public List<UserAccount> device_users;
}
