package com.selsalor;

import android.content.Context;

import app.eltalio.TvAppDao;
import app.eltalio.TvAppDao_Impl;
import app.eltalio.TvAppIconDao;
import app.eltalio.TvAppIconDao_Impl;
import g.s.h_2;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Database for the tv_app and launched_link tables. Each DAO is built on first request and the
 * same instance is returned afterwards.
 */
public final class TvAppDatabase_Impl extends TvAppDatabase {
    public volatile TvAppDao launchedLinkDao;
    public volatile TvAppIconDao tvAppDao;

    @Override 
    public h_2 c() {
        return new h_2(this, new HashMap<>(0), new HashMap<>(0), "tv_app", "launched_link");
    }

    @Override 
    public g.u.a.c d(g.s.d configuration) {
        g.s.j_2 open = new g.s.j_2(configuration, new g.s.j_2.a(3) {

            @Override 
            public void a(g.u.a.b app) {
                g.u.a.f.a database = (g.u.a.f.a) app;
                // These table shapes must match the expectations checked in b() column for column.
                // That includes the NOT NULL flags, the primary keys and the CURRENT_TIMESTAMP
                // default on created_at, or the comparison reports a mismatch.
                database.e.execSQL("CREATE TABLE IF NOT EXISTS `tv_app` (`package_name` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`package_name`))");
                database.e.execSQL("CREATE TABLE IF NOT EXISTS `launched_link` (`url` TEXT NOT NULL, `created_at` INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, `description` TEXT, `title` TEXT, `imageUrl` TEXT, PRIMARY KEY(`url`))");
                database.e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity string stored here must equal the first string passed to the open
                // helper below. INSERT OR REPLACE keeps a single row with id 42 however often this
                // runs.
                database.e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '659a8c372d33381ebd9b2c1342972c7a')");
            }

            @Override 
            public g.s.j_2.b b(g.u.a.b app) {
                // tv_app is checked first and its mismatch is returned on its own, so
                // launched_link is only compared once tv_app matches. The message shows both the
                // expected and the found schema.
                HashMap<String, g.s.p.c.a> tvAppColumns = new HashMap<>(2);
                tvAppColumns.put("package_name", new g.s.p.c.a("package_name", "TEXT", true, 1, null, 1));
                tvAppColumns.put("name", new g.s.p.c.a("name", "TEXT", true, 0, null, 1));
                g.s.p.c expectedTvApp = new g.s.p.c("tv_app", tvAppColumns, new HashSet<g.s.p.c.b>(0), new HashSet<g.s.p.c.d>(0));
                g.s.p.c foundTvApp = g.s.p.c.a(app, "tv_app");
                if (!expectedTvApp.equals(foundTvApp)) {
                    return new g.s.j_2.b(false, "tv_app(com.selsalor.TvApp).\n Expected:\n" + expectedTvApp + "\n Found:\n" + foundTvApp);
                }
                HashMap<String, g.s.p.c.a> launchedLinkColumns = new HashMap<>(5);
                launchedLinkColumns.put("url", new g.s.p.c.a("url", "TEXT", true, 1, null, 1));
                launchedLinkColumns.put("created_at", new g.s.p.c.a("created_at", "INTEGER", true, 0, "CURRENT_TIMESTAMP", 1));
                launchedLinkColumns.put("description", new g.s.p.c.a("description", "TEXT", false, 0, null, 1));
                launchedLinkColumns.put("title", new g.s.p.c.a("title", "TEXT", false, 0, null, 1));
                launchedLinkColumns.put("imageUrl", new g.s.p.c.a("imageUrl", "TEXT", false, 0, null, 1));
                g.s.p.c expectedLaunchedLink = new g.s.p.c("launched_link", launchedLinkColumns, new HashSet<g.s.p.c.b>(0), new HashSet<g.s.p.c.d>(0));
                g.s.p.c foundLaunchedLink = g.s.p.c.a(app, "launched_link");
                if (expectedLaunchedLink.equals(foundLaunchedLink)) {
                    return new g.s.j_2.b(true, null);
                }
                return new g.s.j_2.b(false, "launched_link(com.selsalor.LaunchedLink).\n Expected:\n" + expectedLaunchedLink + "\n Found:\n" + foundLaunchedLink);
            }
        }, "659a8c372d33381ebd9b2c1342972c7a", "7739d0f92379f5f0e7448494970fc149");
        // A null context throws IllegalArgumentException. The name is passed on as given,
        // including null.
        Context context = configuration.b;
        String name = configuration.c;
        if (context != null) {
            return configuration.a.a(new g.u.a.c.b(context, name, open));
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public TvAppIconDao getIconDao() {
        TvAppIconDao tvAppIconDao;
        // Double-checked locking. The volatile field lets the unlocked fast path see a fully built
        // instance, and the re-check under the lock stops two threads from each creating a
        // TvAppIconDao_Impl.
        if (this.tvAppDao != null) {
            return this.tvAppDao;
        }
        synchronized (this) {
            if (this.tvAppDao == null) {
                this.tvAppDao = new TvAppIconDao_Impl(this);
            }
            tvAppIconDao = this.tvAppDao;
        }
        return tvAppIconDao;
    }

    @Override
    public TvAppDao getAppDao() {
        TvAppDao tvAppDao;
        // Same pattern as getIconDao. The TvAppDao is kept in the field named launchedLinkDao.
        if (this.launchedLinkDao != null) {
            return this.launchedLinkDao;
        }
        synchronized (this) {
            if (this.launchedLinkDao == null) {
                this.launchedLinkDao = new TvAppDao_Impl(this);
            }
            tvAppDao = this.launchedLinkDao;
        }
        return tvAppDao;
    }
}
