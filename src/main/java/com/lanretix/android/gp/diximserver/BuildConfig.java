package com.lanretix.android.gp.diximserver;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String APPLICATION_ID = "com.lanretix.android.gp.diximserver";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 102049;
	public static final String VERSION_NAME = "4.1DL(102049)";
}
