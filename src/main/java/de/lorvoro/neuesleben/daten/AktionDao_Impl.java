/*
 * Keeps a local queue of pending actions in the SQLite table aktionen through Room. Each row holds
 * an idempotencyKey, an occurrence id, an action string, an optional JSON payload, a recording
 * time, a retry counter and the last error text. insert, loeschen, fehler and leeren each change
 * the table in their own transaction. alle reads the whole queue once, oldest first, and
 * anzahlFlow emits the row count again each time the table changes. The insertion adapter and the
 * three statements are built once in the constructor and shared by every call on this instance.
 */
package de.lorvoro.neuesleben.daten;

import android.database.Cursor;
import android.os.CancellationSignal;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AktionDao_Impl implements AktionDao {
  // Database handle behind every query, transaction and table-change notification in this class;
  // the shared statements are bound to it.
  private final RoomDatabase db;

  // Because of INSERT OR REPLACE, a new row that clashes with an existing row on a primary or
  // unique key replaces that row instead of raising a constraint error.
  private final EntityInsertionAdapter<AktionE> __insertionAdapterOfAktionE;

  private final SharedSQLiteStatement __preparedStmtOfLoeschen;

  private final SharedSQLiteStatement __preparedStmtOfFehler;

  private final SharedSQLiteStatement __preparedStmtOfLeeren;

  public AktionDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Bind positions 1 to 7 must follow the column order in the INSERT string; if one is reordered
    // without the other, values land in the wrong columns.
    this.__insertionAdapterOfAktionE = new EntityInsertionAdapter<AktionE>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `aktionen` (`idempotencyKey`,`occurrenceId`,`action`,`payloadJson`,`clientRecordedAt`,`versuche`,`letzterFehler`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AktionE entity) {
        statement.bindString(1, entity.getIdempotencyKey());
        statement.bindLong(2, entity.getOccurrenceId());
        statement.bindString(3, entity.getAction());
        // payloadJson and letzterFehler are the only nullable fields here, so a null value is
        // written as SQL NULL with bindNull instead of being passed to bindString.
        if (entity.getPayloadJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPayloadJson());
        }
        statement.bindLong(5, entity.getClientRecordedAt());
        statement.bindLong(6, entity.getVersuche());
        if (entity.getLetzterFehler() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLetzterFehler());
        }
      }
    };
    // Deletes the queued row whose idempotencyKey equals the single bound argument; if no row
    // matches, nothing changes.
    this.__preparedStmtOfLoeschen = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM aktionen WHERE idempotencyKey = ?";
        return _query;
      }
    };
    // Increments the counter and overwrites the error text in one SQL statement, so no earlier
    // read is needed; for example versuche 2 becomes 3. If no row matches the key, nothing is
    // updated.
    this.__preparedStmtOfFehler = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE aktionen SET versuche = versuche + 1, letzterFehler = ? WHERE idempotencyKey = ?";
        return _query;
      }
    };
    // Deletes every row with no condition; callers of anzahlFlow see the count drop to 0 after
    // commit.
    this.__preparedStmtOfLeeren = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM aktionen";
        return _query;
      }
    };
  }

  // The true flag runs the callable on Room's transaction path. The explicit begin,
  // setTransactionSuccessful and end commit the insert only if it returns normally.
  @Override
  public Object insert(final AktionE aktion, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfAktionE.insert(aktion);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // If insert throws, setTransactionSuccessful is never reached, so endTransaction rolls
          // the insert back before the exception reaches the caller.
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object loeschen(final String key, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is returned in the outer finally, so it is available for the next
        // call whether the transaction committed or threw.
        final SupportSQLiteStatement _stmt = __preparedStmtOfLoeschen.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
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
          __preparedStmtOfLoeschen.release(_stmt);
        }
      }
    }, continuation);
  }

  // Records one failed attempt for the row with the given key: versuche goes up by one and
  // letzterFehler is replaced by the given text.
  @Override
  public Object fehler(final String key, final String fehler,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfFehler.acquire();
        int _argIndex = 1;
        // A null error text is bound as SQL NULL. This clears letzterFehler but still counts the
        // attempt.
        if (fehler == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fehler);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, key);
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
          __preparedStmtOfFehler.release(_stmt);
        }
      }
    }, continuation);
  }

  // Removes every queued action in one transaction; the table is empty afterwards even if rows
  // were added just before.
  @Override
  public Object leeren(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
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

  // Returns a one-time list ordered by clientRecordedAt, oldest first. SQL leaves the order of
  // rows with equal timestamps unspecified. The cancellation signal lets a cancelled coroutine
  // abort the running query.
  @Override
  public Object alle(final Continuation<? super List<AktionE>> continuation) {
    final String _sql = "SELECT * FROM aktionen ORDER BY clientRecordedAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<AktionE>>() {
      @Override
      @NonNull
      public List<AktionE> call() throws Exception {
        // Column indexes are looked up by name once, before the loop, so the column order produced
        // by SELECT * does not matter. getColumnIndexOrThrow fails if a column is missing.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
          final int _cursorIndexOfOccurrenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "occurrenceId");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfClientRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordedAt");
          final int _cursorIndexOfVersuche = CursorUtil.getColumnIndexOrThrow(_cursor, "versuche");
          final int _cursorIndexOfLetzterFehler = CursorUtil.getColumnIndexOrThrow(_cursor, "letzterFehler");
          // The list is sized from the row count; an empty table gives an empty list, not null.
          final List<AktionE> _result = new ArrayList<AktionE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AktionE _item;
            final String _tmpIdempotencyKey;
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
            final long _tmpOccurrenceId;
            _tmpOccurrenceId = _cursor.getLong(_cursorIndexOfOccurrenceId);
            final String _tmpAction;
            _tmpAction = _cursor.getString(_cursorIndexOfAction);
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final long _tmpClientRecordedAt;
            _tmpClientRecordedAt = _cursor.getLong(_cursorIndexOfClientRecordedAt);
            final int _tmpVersuche;
            _tmpVersuche = _cursor.getInt(_cursorIndexOfVersuche);
            final String _tmpLetzterFehler;
            if (_cursor.isNull(_cursorIndexOfLetzterFehler)) {
              _tmpLetzterFehler = null;
            } else {
              _tmpLetzterFehler = _cursor.getString(_cursorIndexOfLetzterFehler);
            }
            _item = new AktionE(_tmpIdempotencyKey,_tmpOccurrenceId,_tmpAction,_tmpPayloadJson,_tmpClientRecordedAt,_tmpVersuche,_tmpLetzterFehler);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The query object is acquired anew on each call and released after its single use.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Room re-runs the callable whenever it sees a write to aktionen and emits the new count; for
  // example, inserting a third row emits 3. One query object serves all runs, so it is released in
  // finalize and not after each query.
  @Override
  public Flow<Integer> anzahlFlow() {
    final String _sql = "SELECT COUNT(*) FROM aktionen";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"aktionen"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row; the fallback to 0 covers an empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps directly to a string, long or int.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
