package com.zalvenix.wificam.utils;

import org.xutils.ex.DbException;

/**
 * Work done once when the app starts.
 */
public class StartupUtils {

    public static void init() {
        // A database that fails to open is only printed, so start-up carries on without it.
        try {
            DbUtils.initDb();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
