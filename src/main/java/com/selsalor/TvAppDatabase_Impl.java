/*
 * Room database implementation over two tables, tv_app and launched_link. createOpenHelper hands
 * Room a schema-version-3 delegate that creates, drops and validates both tables. The delegate's
 * onOpen keeps the opened database and starts the invalidation tracker on it. DAOs are built
 * lazily, once per database instance, and clearAllTables empties both tables in one transaction.
 */
package com.selsalor;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.eltalio.LaunchedLinkDao;
import app.eltalio.LaunchedLinkDao_Impl;
import app.eltalio.TvAppDao;
import app.eltalio.TvAppDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class TvAppDatabase_Impl extends TvAppDatabase {
    public volatile TvAppDao tvAppDao;
    public volatile LaunchedLinkDao launchedLinkDao;

    @Override 
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views, so the tracker watches only the
        // two named tables.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "tv_app", "launched_link");
    }

    @Override 
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash string passed to RoomOpenHelper must equal the one inserted into
        // room_master_table, or opening an existing database fails the identity check.
        RoomOpenHelper open = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {

            @Override 
            public void createAllTables(SupportSQLiteDatabase database) {
                // These table shapes must match the expectations checked in onValidateSchema()
                // column for column. That includes the NOT NULL flags, the primary keys and the
                // CURRENT_TIMESTAMP default on created_at, or the comparison reports a mismatch.
                database.execSQL("CREATE TABLE IF NOT EXISTS `tv_app` (`package_name` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`package_name`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS `launched_link` (`url` TEXT NOT NULL, `created_at` INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, `description` TEXT, `title` TEXT, `imageUrl` TEXT, PRIMARY KEY(`url`))");
                // room_master_table holds Room's stored identity hash, and INSERT OR REPLACE on a
                // fixed id keeps it to a single row even if this runs again.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '659a8c372d33381ebd9b2c1342972c7a')");
            }

            @Override 
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Only the two data tables are dropped; room_master_table stays in place.
                database.execSQL("DROP TABLE IF EXISTS `tv_app`");
                database.execSQL("DROP TABLE IF EXISTS `launched_link`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // mDatabase is set before the tracker is initialised because the tracker's setup
                // works on this open database.
                mDatabase = database;
                internalInitInvalidationTracker(database);
            }

            @Override 
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                HashMap<String, TableInfo.Column> tvAppColumns = new HashMap<>(2);
                // Column arguments are name, type, notNull, primary-key position (1 for the first
                // key column, 0 when not part of the key), default value and how the column was
                // created.
                tvAppColumns.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, 1));
                tvAppColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                TableInfo expectedTvApp = new TableInfo("tv_app", tvAppColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo foundTvApp = TableInfo.read(database, "tv_app");
                // Validation stops at the first mismatching table, so a broken tv_app is reported
                // without launched_link being read.
                if (!expectedTvApp.equals(foundTvApp)) {
                    return new RoomOpenHelper.ValidationResult(false, "tv_app(app.eltalio.AppInfo).\n Expected:\n" + expectedTvApp + "\n Found:\n" + foundTvApp);
                }
                HashMap<String, TableInfo.Column> launchedLinkColumns = new HashMap<>(5);
                launchedLinkColumns.put("url", new TableInfo.Column("url", "TEXT", true, 1, null, 1));
                launchedLinkColumns.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "CURRENT_TIMESTAMP", 1));
                launchedLinkColumns.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                launchedLinkColumns.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                launchedLinkColumns.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
                TableInfo expectedLaunchedLink = new TableInfo("launched_link", launchedLinkColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo foundLaunchedLink = TableInfo.read(database, "launched_link");
                // Success is reported only here, after both tables have matched.
                if (expectedLaunchedLink.equals(foundLaunchedLink)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "launched_link(app.eltalio.LaunchedLink).\n Expected:\n" + expectedLaunchedLink + "\n Found:\n" + foundLaunchedLink);
            }
        }, "659a8c372d33381ebd9b2c1342972c7a", "7739d0f92379f5f0e7448494970fc149");
        Context context = configuration.context;
        String name = configuration.name;
        // A null context is rejected, while a null name is passed through, which
        // SupportSQLiteOpenHelper treats as an in-memory database.
        if (context != null) {
            return configuration.sqliteOpenHelperFactory.create(new SupportSQLiteOpenHelper.Configuration(context, name, open, false, false));
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public void clearAllTables() {
        // Fails fast when called on the main thread, since the deletes below do disk work.
        super.assertNotMainThread();
        SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction; if either throws, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls both back, so the tables are
            // never left half cleared.
            super.beginTransaction();
            database.execSQL("DELETE FROM `tv_app`");
            database.execSQL("DELETE FROM `launched_link`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public LaunchedLinkDao getLaunchedLinkDao() {
        LaunchedLinkDao dao;
        // Double-checked locking. The volatile field lets the unlocked fast path see a fully built
        // instance, and the re-check under the lock stops two threads from each creating a
        // LaunchedLinkDao_Impl.
        if (this.launchedLinkDao != null) {
            return this.launchedLinkDao;
        }
        synchronized (this) {
            if (this.launchedLinkDao == null) {
                this.launchedLinkDao = new LaunchedLinkDao_Impl(this);
            }
            // The value is read into a local while the lock is still held, and that local is
            // returned after the lock is released.
            dao = this.launchedLinkDao;
        }
        return dao;
    }

    @Override
    public TvAppDao getAppDao() {
        TvAppDao dao;
        // Same pattern as getLaunchedLinkDao.
        if (this.tvAppDao != null) {
            return this.tvAppDao;
        }
        synchronized (this) {
            if (this.tvAppDao == null) {
                this.tvAppDao = new TvAppDao_Impl(this);
            }
            dao = this.tvAppDao;
        }
        return dao;
    }
}
