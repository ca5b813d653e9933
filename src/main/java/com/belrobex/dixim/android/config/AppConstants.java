/*
 * Compile-time switches enabling the player and server features, and the application name for
 * each.
 */
package com.belrobex.dixim.android.config;

public class AppConstants {

public static final boolean ENABLE_PLAYER = true;
public static final boolean ENABLE_SERVER = true;
public static final String PLAYER_APP_NAME = "Smart TV Remote Player GP";
public static final String SERVER_APP_NAME = "Smart TV Remote Server GP";


}
