/*
 * Implements the installed-app DAO over Room for the tv_app table. insertAll writes a whole list
 * with INSERT OR REPLACE in one transaction. getAllApps streams every stored AppInfo as a Flow,
 * which Room reruns on any change to tv_app. count reads the row count once. All three share the
 * RoomDatabase passed in, so an insertAll leads to a new list for collectors of getAllApps.
 */
package app.eltalio;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * TvAppDao on the tv_app table that TvAppDatabase_Impl creates.
 */
public final class TvAppDao_Impl implements TvAppDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<AppInfo> insertionAdapterOfAppInfo;

    public TvAppDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfAppInfo = new EntityInsertionAdapter<AppInfo>(database) {
            @Override
            protected String createQuery() {
                // package_name is bound first and name second. OR REPLACE overwrites a conflicting
                // row instead of failing.
                return "INSERT OR REPLACE INTO `tv_app` (`package_name`,`name`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AppInfo entity) {
                // Both columns use bindString, so neither field of an AppInfo may be null here.
                statement.bindString(1, entity.getPackageName());
                statement.bindString(2, entity.getName());
            }
        };
    }

    @Override
    public Object insertAll(List<AppInfo> apps, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(database, true, () -> {
            // The whole list shares one transaction, so when any row fails none of the list is
            // kept.
            database.beginTransaction();
            try {
                // This returns one row id per input app, in input order, and an empty input gives
                // an empty list.
                List<Long> ids = insertionAdapterOfAppInfo.insertAndReturnIdsList(apps);
                database.setTransactionSuccessful();
                return ids;
            } finally {
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Flow<List<AppInfo>> getAllApps() {
        // There is no ORDER BY, so the rows come back in whatever order SQLite returns them.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM tv_app", 0);
        return CoroutinesRoom.createFlow(database, false, new String[]{"tv_app"}, () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // Indexes are looked up by name, so the order of SELECT * columns does not matter.
                int packageNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "package_name");
                int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                List<AppInfo> apps = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    apps.add(new AppInfo(cursor.getString(packageNameIndex), cursor.getString(nameIndex)));
                }
                return apps;
            } finally {
                cursor.close();
            }
        });
    }

    @Override
    public Object count(Continuation<? super Integer> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM tv_app", 0);
        // The cancellation signal lets a cancelled coroutine stop the running query. False means
        // no transaction is needed for a single read.
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // COUNT(*) always yields one row, so the 0 only covers a cursor that unexpectedly
                // has none.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
                // This query runs only once, so it is released here, unlike the query that the
                // getAllApps Flow reuses.
                query.release();
            }
        }, continuation);
    }
}
