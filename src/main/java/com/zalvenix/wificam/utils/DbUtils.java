/*
 * Keeps one shared xUtils DbManager for the app database and wraps save, update, delete and query
 * calls on it. initDb must run first: until it sets the shared manager, each write is skipped and
 * each query returns null. loadAllFwInfo reads every FwInfo row and attaches to each one the
 * FileUrlInfo rows of the same model.
 */
package com.zalvenix.wificam.utils;

import com.zalvenix.wificam.config.DatabaseConfig;
import com.zalvenix.wificam.entity.FileUrlInfo;
import com.zalvenix.wificam.entity.FwInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DbUtils {

    /**
     * Set only by initDb and null until then, which is what every other method checks before
     * touching the database.
     */
    private static DbManager db = null;

    public static List<FileUrlInfo> findFileUrlsByModel(String model) throws DbException {
        if (db != null) {
            return db.selector(FileUrlInfo.class).where("model", "=", model).findAll();
        }
        return null;
    }

    public static void initDb() throws DbException {
        db = x.getDb(new DbManager.DaoConfig()
                .setDbName("wificam.db")
                .setDbDir(new File(DatabaseConfig.dbDir))
                .setDbVersion(1)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // Turns on SQLite write-ahead logging each time the database is opened, so
                        // reads can run alongside a write.
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    }
                }));
    }

    public static void insert(Object obj) throws DbException {
        if (db != null) {
            db.save(obj);
        }
    }

    public static Map<String, FwInfo> loadAllFwInfo() throws DbException {
        Map<String, FwInfo> map = null;
        if (db != null) {
            List<FwInfo> list = db.selector(FwInfo.class).findAll();
            if (list != null) {
                map = new HashMap<>();
                for (FwInfo fwInfo : list) {
                    // Issues one extra query per firmware row to fill in its file URLs.
                    fwInfo.setFileUrlInfos(findFileUrlsByModel(fwInfo.getModel()));
                    // Keyed by model, so two rows with the same model leave only the later one in
                    // the map.
                    map.put(fwInfo.getModel(), fwInfo);
                }
            }
        }
        return map;
    }

    public static void update(Object obj) throws DbException {
        if (db != null) {
            db.update(obj);
        }
    }

    public static void delete(Object obj) throws DbException {
        if (db != null) {
            db.delete(obj);
        }
    }

    public static void replace(Object obj) throws DbException {
        if (db != null) {
            // Removes the stored row first so that the save writes the object afresh.
            delete(obj);
            insert(obj);
        }
    }

}
