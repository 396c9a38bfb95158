package com.zalvenix.wificam.utils;

import com.zalvenix.wificam.config.DatabaseConfig;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.entity.FwInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.b.a_2;
import org.b.c_2;

/**
 * Static wrapper around a single database handle; every operation silently does nothing until
 * initDb has run.
 */
public class DbUtils {

    private static a_2 db = null;

    public static List<FileUrlInfo> findFileUrlsByModel(String model) throws org.b.e.b {
        if (db != null) {
            // Returns all FileUrlInfo rows whose model column equals the given model, or null
            // before initialisation.
            return db.c(FileUrlInfo.class).a("model", "=", model).g();
        }
        return null;
    }

    public static void initDb() {
        db = c_2.a(new a_2.a_3()
                .a("wificam.db")
                .a(new File(DatabaseConfig.dbDir))
                .a(1)
                .a(new a_2.b() {
                    @Override
                    public void a(a_2 db) {
                        // Write-ahead logging is turned on as soon as the database opens.
                        db.b().enableWriteAheadLogging();
                    }
                })
                .a(new a_2.c() {
                    // The schema is at version 1 and the upgrade callback does nothing, so
                    // changing the version number migrates no data.
                    @Override
                    public void a(a_2 db, int oldVersion, int newVersion) {
                    }
                }));
    }

    public static void insert(Object obj) throws org.b.e.b {
        if (db != null) {
            db.a(obj);
        }
    }

    public static Map<String, FwInfo> loadAllFwInfo() throws org.b.e.b {
        Map<String, FwInfo> map = null;
        if (db != null) {
            List<FwInfo> list = db.c(FwInfo.class).g();
            if (list != null) {
                map = new HashMap<>();
                for (FwInfo fwInfo : list) {
                    // Each firmware entry gets its URL list attached; a later entry with the same
                    // model replaces the earlier one in the map.
                    fwInfo.setFileUrlInfos(findFileUrlsByModel(fwInfo.getModel()));
                    map.put(fwInfo.getModel(), fwInfo);
                }
            }
        }
        return map;
    }

    public static void update(Object obj) throws org.b.e.b {
        if (db != null) {
            db.b(obj);
        }
    }

    public static void delete(Object obj) throws org.b.e.b {
        if (db != null) {
            db.c(obj);
        }
    }

    public static void replace(Object obj) throws org.b.e.b {
        if (db != null) {
            // Implemented as delete then insert, not atomically; if insert throws, the row stays
            // deleted.
            delete(obj);
            insert(obj);
        }
    }

}
