/*
 * Serializable bean for user details, with private fields and plain getters and setters that store
 * values unchanged. The field new_ ends in an underscore because new is a Java keyword, and its
 * fastjson @JSONField(name = "new") annotation maps it to a JSON key named new. The fields
 * phone_bind, status and new_ are ints and read 0 when unset; the rest are Strings and read null.
 */
package app.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * AppConfig also has an app_id; the two are separate fields, and nothing here links them.
     */
    private String app_id;

    private String country_code;

    private String country_name;

    private String created_at;

    private String dv_id;

    private String email;

    private String ip;

    /**
     * Unlike the other fields this one is public, so callers can reach it directly as well as
     * through getNew and setNew.
     */
    @JSONField(name = "new")
    public int      new_;

    private String nickname;

    private int    phone_bind;

    private int    status;

    private String token;

    private String updated_at;

    private String user_type;

    private String username;

    private String uuid;

	public String getApp_id() {
		return app_id;
	}

	public String getCountry_code() {
		return country_code;
	}

	public String getCountry_name() {
		return country_name;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getDv_id() {
		return dv_id;
	}

	public String getEmail() {
		return email;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * The accessor names drop the underscore, so by bean naming rules the property is called new,
	 * the same key the annotation gives the field.
	 */
	public int getNew() {
		return new_;
	}

	public String getNickname() {
		return nickname;
	}

	public int getPhone_bind() {
		return phone_bind;
	}

	public int getStatus() {
		return status;
	}

	public String getToken() {
		return token;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public String getUser_type() {
		return user_type;
	}

	public String getUsername() {
		return username;
	}

	public String getUuid() {
		return uuid;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public void setDv_id(String dv_id) {
		this.dv_id = dv_id;
	}

	public void setEmail(String email) {
		this.email = email;
	}    

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setNew(int new_) {
		this.new_ = new_;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPhone_bind(int phone_bind) {
		this.phone_bind = phone_bind;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
