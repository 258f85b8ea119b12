/*
 * Renaming a constant changes the value that reaches the server.
 */
package com.dropbox.mfsdk.enums;

/**
 * The name is the account type sent to the server.
 */
public enum AccountType {
    Google,
    Facebook,
    MBean
}
