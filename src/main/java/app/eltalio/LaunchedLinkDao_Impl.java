/*
 * Implements the link DAO over Room. insert writes one LaunchedLink through an INSERT OR REPLACE
 * adapter inside a write transaction, and the suspended caller resumes with the row id. getAll
 * returns a Flow whose query maps each row of launched_link back into a LaunchedLink, newest
 * first. Room reruns that query whenever launched_link changes, so every insert leads to a fresh
 * list for collectors. Both paths use the RoomDatabase passed to the constructor.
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

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * LaunchedLinkDao on the launched_link table that TvAppDatabase_Impl creates. created_at holds the
 * date in milliseconds.
 */
public final class LaunchedLinkDao_Impl implements LaunchedLinkDao {
    /**
     * The constructor hands this in; the insertion adapter and both queries run against it.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter<LaunchedLink> insertionAdapterOfLaunchedLink;

    public LaunchedLinkDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfLaunchedLink = new EntityInsertionAdapter<LaunchedLink>(database) {
            @Override
            protected String createQuery() {
                // Placeholder order must match the bind indexes below: url 1, created_at 2,
                // description 3, title 4, imageUrl 5. OR REPLACE makes a conflicting row overwrite
                // the stored one instead of failing the insert.
                return "INSERT OR REPLACE INTO `launched_link` (`url`,`created_at`,`description`,`title`,`imageUrl`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, LaunchedLink entity) {
                statement.bindString(1, entity.getUrl());
                // Stored as epoch milliseconds. getAll rebuilds the Date from this long, so a link
                // created at 1000 ms is read back as new Date(1000).
                statement.bindLong(2, entity.getCreatedAt().getTime());
                // A bare link has no preview yet, so any of these three may be null.
                bindNullable(statement, 3, entity.getDescription());
                bindNullable(statement, 4, entity.getTitle());
                bindNullable(statement, 5, entity.getImageUrl());
            }
        };
    }

    /**
     * The optional columns go through here, so a missing value is stored as SQL NULL and getString
     * reads it back as null.
     */
    private static void bindNullable(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public Object insert(LaunchedLink link, Continuation<? super Long> continuation) {
        // The true argument runs the block in Room's transaction context. The returned id resumes
        // the continuation.
        return CoroutinesRoom.execute(database, true, () -> {
            // Everything up to endTransaction is one transaction, and it commits only if
            // setTransactionSuccessful is reached first.
            database.beginTransaction();
            try {
                // This is the SQLite row id of the row just written.
                long id = insertionAdapterOfLaunchedLink.insertAndReturnId(link);
                database.setTransactionSuccessful();
                return id;
            } finally {
                // This runs even when the insert throws. Because success was never marked in that
                // case, the write is rolled back.
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Flow<List<LaunchedLink>> getAll() {
        // The query takes no bind arguments, hence the 0.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM launched_link ORDER BY created_at DESC", 0);
        // False means no transaction. The table name tells Room which changes make it run the
        // lambda again and emit a new list.
        return CoroutinesRoom.createFlow(database, false, new String[]{"launched_link"}, () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // Each column is looked up by name on every run, so the order of SELECT * does not
                // matter. A column that is missing throws.
                int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "url");
                int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
                int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                int imageUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "imageUrl");
                // The list is sized to the row count, so an empty table yields an empty list.
                List<LaunchedLink> links = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Columns stored as NULL come back as null from getString, so a bare link
                    // keeps null preview fields.
                    links.add(new LaunchedLink(cursor.getString(urlIndex), new Date(cursor.getLong(createdAtIndex)),
                            cursor.getString(descriptionIndex), cursor.getString(titleIndex), cursor.getString(imageUrlIndex)));
                }
                return links;
            } finally {
                // The same query object is used again on each rerun of the lambda, so only the
                // cursor is closed here.
                cursor.close();
            }
        });
    }
}
