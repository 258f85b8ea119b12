/*
 * An enum of two lower-case group kinds, with no fields or methods.
 */
package com.dropbox.mfsdk.enums;

public enum GroupType {
    facebook,
    discord
}
