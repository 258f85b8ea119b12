/*
 * Serializable holder for a list of UserAccount entries; the list is stored and returned by
 * reference, never copied.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class AccountList implements Serializable {

	private List<UserAccount> accounts;

	public AccountList(List<UserAccount> accounts) {
		this.accounts = accounts;
	}

	public List<UserAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<UserAccount> accounts) {
		this.accounts = accounts;
	}
}
