/*
 * Reads and writes the kontakte table of the RoomDatabase given to the constructor. upsertAll and
 * leeren are suspend functions: CoroutinesRoom.execute runs their blocks in a transaction and
 * resumes the caller with Unit. alleFlow returns a Flow that runs its SELECT again whenever the
 * invalidation tracker reports a change to kontakte. The insertion adapter and the DELETE
 * statement are built once in the constructor and reused by every call.
 */
package de.lorvoro.neuesleben.daten;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room access to the kontakte table, written by hand in the style of the other *_Impl files
 * (Room 2.6).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class KontaktDao_Impl implements KontaktDao {
  // The database whose transactions, statements and invalidation tracker every method here uses.
  private final RoomDatabase db;

  // Uses INSERT OR REPLACE, so a row whose id already exists is replaced as a whole. For example,
  // upserting id 7 twice leaves one row holding the second values.
  private final EntityInsertionAdapter<KontaktE> __insertionAdapterOfKontaktE;

  // Compiles the DELETE once. Each use must pair acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfLeeren;

  public KontaktDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfKontaktE = new EntityInsertionAdapter<KontaktE>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `kontakte` (`id`,`name`,`relationship`,`email`,`phone`,`statusLabel`,`permissionsJson`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KontaktE entity) {
        // Bind indices 1 to 7 follow the column order in createQuery. Nullable strings get an
        // explicit bindNull, because bindString rejects null.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        if (entity.getRelationship() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRelationship());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEmail());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPhone());
        }
        statement.bindString(6, entity.getStatusLabel());
        statement.bindString(7, entity.getPermissionsJson());
      }
    };
    this.__preparedStmtOfLeeren = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM kontakte";
        return _query;
      }
    };
  }

  @Override
  public Object upsertAll(final List<KontaktE> liste, final Continuation<? super Unit> continuation) {
    // The true flag makes CoroutinesRoom run the block on the database's transaction dispatcher
    // rather than the caller's thread.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list goes in one transaction. If one row fails, none are written, and
        // observers see a single change. An empty list just commits an empty transaction.
        db.beginTransaction();
        try {
          __insertionAdapterOfKontaktE.insert(liste);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object leeren(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired outside the transaction and released in the outer finally. It
        // returns to the shared slot even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfLeeren.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfLeeren.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<KontaktE>> alleFlow() {
    // COLLATE NOCASE ignores ASCII case only, so "anna" sorts before "Bernd". Letters outside
    // ASCII compare by their exact values.
    final String _sql = "SELECT * FROM kontakte ORDER BY name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Here false means the query runs outside a transaction. The array names the single table
    // whose changes re-run the Callable and emit a new list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"kontakte"}, new Callable<List<KontaktE>>() {
      @Override
      @NonNull
      public List<KontaktE> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indices are looked up by name once per run, before the loop. A missing column
          // throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "relationship");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfStatusLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "statusLabel");
          final int _cursorIndexOfPermissionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionsJson");
          // Sized to the row count so the list does not grow while rows are added.
          final List<KontaktE> _result = new ArrayList<KontaktE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // The isNull checks turn SQL NULL into Kotlin null for the three nullable columns. The
            // four NOT NULL columns are read directly.
            final String _tmpRelationship = _cursor.isNull(_cursorIndexOfRelationship) ? null : _cursor.getString(_cursorIndexOfRelationship);
            final String _tmpEmail = _cursor.isNull(_cursorIndexOfEmail) ? null : _cursor.getString(_cursorIndexOfEmail);
            final String _tmpPhone = _cursor.isNull(_cursorIndexOfPhone) ? null : _cursor.getString(_cursorIndexOfPhone);
            _result.add(new KontaktE(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName),
                _tmpRelationship, _tmpEmail, _tmpPhone, _cursor.getString(_cursorIndexOfStatusLabel),
                _cursor.getString(_cursorIndexOfPermissionsJson)));
          }
          return _result;
        } finally {
          // The cursor is closed on every run of the query, including runs that throw.
          _cursor.close();
        }
      }

      // The Flow may run the same query many times, so the pooled RoomSQLiteQuery goes back to its
      // pool only when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Empty, because every column maps to a plain String or Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
