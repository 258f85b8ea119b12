/*
 * Serializable notice with public content, force and href Strings and an int show.
 */
package app.model;

import java.io.Serializable;

public class Notice implements Serializable {

	public String content;

	public String force;

	public String href;

	public int    show;
}
