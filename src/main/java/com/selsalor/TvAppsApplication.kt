/*
 * Holds the app-wide TvAppDatabase and two repositories over its DAOs, all built lazily, so the
 * database opens only when a repository is first read.
 */
package com.selsalor

import android.app.Application
import app.eltalio.LaunchedLinkRepository
import app.eltalio.TvAppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class TvAppsApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope passed to
     * TvAppDatabase.invoke.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val databaseLazy by lazy {
        TvAppDatabase.invoke(
            this,
            scope
        )
    }

    override fun onCreate() {
        super.onCreate()
    }

    private val launchedLinkRepositoryLazy by lazy { LaunchedLinkRepository(databaseLazy.getLaunchedLinkDao()) }

    val launchedLinkRepository : LaunchedLinkRepository
        get() = launchedLinkRepositoryLazy

    private val appRepositoryLazy by lazy { TvAppRepository(databaseLazy.getAppDao()) }
    val appRepository : TvAppRepository
        get() = appRepositoryLazy
}
