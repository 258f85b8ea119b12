/*
 * Lower-case constants, because each name is used verbatim in a path.
 */
package com.dropbox.mfsdk.enums;

/**
 * The name is the path segment of the agreement page: /agreement/terms, /policy, /rules.
 */
public enum AgreementType {
    terms,
    policy,
    rules
}
