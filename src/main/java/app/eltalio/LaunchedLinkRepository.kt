/*
 * Wraps the DAO: it exposes the getAll Flow, obtained once at construction, and inserts links
 * while logging the DAO's insert result.
 */
package app.eltalio

import kotlinx.coroutines.flow.Flow

class LaunchedLinkRepository(
    private val dao : LaunchedLinkDao
) {
    val links : Flow<List<LaunchedLink>> = dao.getAll()

    suspend fun insert(link: LaunchedLink) {
        val insert = dao.insert(link)
        android.util.Log.i("Hello", "insert: $insert")
    }
}
