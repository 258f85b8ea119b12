package org.egret.launcher.h5;

/**
 * Placeholder for the old launcher that BaseActivity still holds in its deprecated field. It does
 * nothing; the game runs in EgretNativeAndroid.
 */
@Deprecated
public class DeprecatedEgretLauncher {
}
