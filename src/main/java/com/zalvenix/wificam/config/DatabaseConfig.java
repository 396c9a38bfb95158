/*
 * Names the database directory, a DB folder inside the app's root folder.
 */
package com.zalvenix.wificam.config;

public class DatabaseConfig {

    public final static String dbDir =  AppConfig.rootDir+"DB";
}
