/*
 * An enum of five lower-case host kinds, with no fields or methods.
 */
package com.dropbox.mfsdk.enums;

public enum MFHostType {
    pro_chess,
    pro_hk,
    pro_ko,
    pro_us_eu,
    verify_tw
}
