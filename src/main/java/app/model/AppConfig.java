/*
 * Serializable bean of configuration values, each a private field with a plain getter and setter
 * that store and return the value unchanged, with no validation or defaults. Accessor names keep
 * the fields' underscores, as in getApp_id and setCache_time, so bean property names derived from
 * them stay equal to the field names. Every field except cache_time is a String.
 */
package app.model;

import java.io.Serializable;

public class AppConfig implements Serializable {

    private String app_id;

    /**
     * GlobalConfig keeps static theme, csCtrl, assessCtrl, withMessenger and drLimit Strings with
     * matching names, but nothing in this class copies values across.
     */
    private String assess_ctrl;

    /**
     * This is the only numeric setting, so it reads 0 until set, while every String field here
     * reads null until set.
     */
    private int cache_time;

    private String cs_ctrl;

    private String customer;

    private String dr_limit;

    private String facebook_page;

    private String gamehub_url;

    private String login_portal;

    private String sandbox_version;

    private String theme;
    
    private String user_center;

    private String verify_mode;
    
    private String verify_version;

    private String with_messenger;

	public String getApp_id() {
		return app_id;
	}

	public String getAssess_ctrl() {
		return assess_ctrl;
	}

	/**
	 * Returns a primitive, so an unset value can't be told apart from an explicit 0.
	 */
	public int getCache_time() {
		return cache_time;
	}

	public String getCs_ctrl() {
		return cs_ctrl;
	}

	public String getCustomer() {
		return customer;
	}

	public String getDr_limit() {
		return dr_limit;
	}

	public String getFacebook_page() {
		return facebook_page;
	}

	public String getGamehub_url() {
		return gamehub_url;
	}

	public String getLogin_portal() {
		return login_portal;
	}

	public String getSandbox_version() {
		return sandbox_version;
	}

	public String getTheme() {
		return theme;
	}

	public String getUser_center() {
		return user_center;
	}

	public String getVerify_mode() {
		return verify_mode;
	}

	public String getVerify_version() {
		return verify_version;
	}

	public String getWith_messenger() {
		return with_messenger;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public void setAssess_ctrl(String assess_ctrl) {
		this.assess_ctrl = assess_ctrl;
	}

	public void setCache_time(int cache_time) {
		this.cache_time = cache_time;
	}

	public void setCs_ctrl(String cs_ctrl) {
		this.cs_ctrl = cs_ctrl;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setDr_limit(String dr_limit) {
		this.dr_limit = dr_limit;
	}

	public void setFacebook_page(String facebook_page) {
		this.facebook_page = facebook_page;
	}

	public void setGamehub_url(String gamehub_url) {
		this.gamehub_url = gamehub_url;
	}

	public void setLogin_portal(String login_portal) {
		this.login_portal = login_portal;
	}

	public void setSandbox_version(String sandbox_version) {
		this.sandbox_version = sandbox_version;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setUser_center(String user_center) {
		this.user_center = user_center;
	}

	public void setVerify_mode(String verify_mode) {
		this.verify_mode = verify_mode;
	}

	public void setVerify_version(String verify_version) {
		this.verify_version = verify_version;
	}

	public void setWith_messenger(String with_messenger) {
		this.with_messenger = with_messenger;
	}    
}
