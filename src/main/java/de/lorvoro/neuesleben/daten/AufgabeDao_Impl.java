/*
 * Stores tasks in the table aufgaben through Room and maps rows back to AufgabeE objects with
 * eleven columns. upsertAll writes a whole list in one transaction with INSERT OR REPLACE, and
 * leeren deletes every row. Three reads share one row-to-object mapping: alleFlow is a stream that
 * is queried again whenever aufgaben changes, alle is a one-time list, and byId is a single lookup
 * that gives null when nothing matches. Both list reads sort by status, then by name. The
 * insertion adapter and the delete statement are built once in the constructor and shared by all
 * calls.
 */
package de.lorvoro.neuesleben.daten;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
public final class AufgabeDao_Impl implements AufgabeDao {
  // Database handle behind every query, transaction and table-change notification in this class.
  private final RoomDatabase db;

  // Adapter that binds one AufgabeE per executed INSERT OR REPLACE. A row that clashes on a
  // primary or unique key replaces the stored row, which makes the insert an upsert.
  private final EntityInsertionAdapter<AufgabeE> __insertionAdapterOfAufgabeE;

  private final SharedSQLiteStatement __preparedStmtOfLeeren;

  public AufgabeDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Bind positions 1 to 11 follow the column list of the INSERT string exactly. Adding or
    // reordering a column means changing both places together.
    this.__insertionAdapterOfAufgabeE = new EntityInsertionAdapter<AufgabeE>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `aufgaben` (`id`,`type`,`name`,`instruction`,`unit`,`status`,`privacyLevel`,`startDate`,`endDate`,`timezone`,`schedulesJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AufgabeE entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getType());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getInstruction());
        // unit and endDate are the only nullable fields. A null is written as SQL NULL and read
        // back as null through the isNull checks in the read methods.
        if (entity.getUnit() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUnit());
        }
        statement.bindString(6, entity.getStatus());
        statement.bindString(7, entity.getPrivacyLevel());
        statement.bindString(8, entity.getStartDate());
        if (entity.getEndDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getEndDate());
        }
        // timezone and schedulesJson are stored as plain text, exactly as given. Nothing in this
        // class parses or checks them.
        statement.bindString(10, entity.getTimezone());
        statement.bindString(11, entity.getSchedulesJson());
      }
    };
    // Statement that deletes every task row with no condition; it is built once and reused by each
    // leeren call.
    this.__preparedStmtOfLeeren = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM aufgaben";
        return _query;
      }
    };
  }

  // Writes the whole list inside one transaction, so the rows are committed together or not at
  // all. For example, if the third of three rows fails to bind, the first two are rolled back as
  // well. An empty list commits an empty transaction and changes nothing.
  @Override
  public Object upsertAll(final List<AufgabeE> liste, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The adapter runs its insert once per element in list order. If two elements clash on a
          // key, the later one replaces the earlier one.
          __insertionAdapterOfAufgabeE.insert(liste);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  // Clears the task table in one transaction. alleFlow collectors receive an empty list after the
  // commit.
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
          // The shared statement is returned in the outer finally, so it stays reusable whether
          // the delete committed or threw.
          __preparedStmtOfLeeren.release(_stmt);
        }
      }
    }, continuation);
  }

  // Room watches the table aufgaben and re-runs the callable after each committed write to it,
  // such as upsertAll or leeren, emitting the full sorted list each time. The query object is
  // acquired once per flow and serves every run, so it is released in finalize and not after each
  // query.
  @Override
  public Flow<List<AufgabeE>> alleFlow() {
    // Rows are sorted by status first and then by name within equal status. Both columns are
    // compared as text under their declared collation.
    final String _sql = "SELECT * FROM aufgaben ORDER BY status, name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"aufgaben"}, new Callable<List<AufgabeE>>() {
      @Override
      @NonNull
      public List<AufgabeE> call() throws Exception {
        // Each run opens a new cursor on the shared query object and closes it in finally. Only
        // the query object outlives the run.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are looked up by column name once per run, so the column order produced by
          // SELECT * does not matter. getColumnIndexOrThrow fails if the table lacks one of these
          // columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSchedulesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "schedulesJson");
          // The list is sized from the cursor's row count; an empty table emits an empty list, not
          // null.
          final List<AufgabeE> _result = new ArrayList<AufgabeE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AufgabeE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            // Only unit and endDate are checked for NULL; every other column is read directly as a
            // long or a string.
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmpEndDate = null;
            } else {
              _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSchedulesJson;
            _tmpSchedulesJson = _cursor.getString(_cursorIndexOfSchedulesJson);
            // Constructor arguments follow the column order used in the INSERT statement above,
            // from id to schedulesJson.
            _item = new AufgabeE(_tmpId,_tmpType,_tmpName,_tmpInstruction,_tmpUnit,_tmpStatus,_tmpPrivacyLevel,_tmpStartDate,_tmpEndDate,_tmpTimezone,_tmpSchedulesJson);
            _result.add(_item);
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

  // One-time read with the same query and row mapping as alleFlow. The false flag reads outside a
  // transaction, and the cancellation signal lets a cancelled coroutine stop the query.
  @Override
  public Object alle(final Continuation<? super List<AufgabeE>> continuation) {
    final String _sql = "SELECT * FROM aufgaben ORDER BY status, name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<AufgabeE>>() {
      @Override
      @NonNull
      public List<AufgabeE> call() throws Exception {
        // The cursor is closed and the query object released after this single use, so each call
        // acquires its own query object.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSchedulesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "schedulesJson");
          final List<AufgabeE> _result = new ArrayList<AufgabeE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AufgabeE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmpEndDate = null;
            } else {
              _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSchedulesJson;
            _tmpSchedulesJson = _cursor.getString(_cursorIndexOfSchedulesJson);
            _item = new AufgabeE(_tmpId,_tmpType,_tmpName,_tmpInstruction,_tmpUnit,_tmpStatus,_tmpPrivacyLevel,_tmpStartDate,_tmpEndDate,_tmpTimezone,_tmpSchedulesJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Binds the id as argument 1. The result is the matching task, or null when no row has that id.
  @Override
  public Object byId(final long id, final Continuation<? super AufgabeE> continuation) {
    final String _sql = "SELECT * FROM aufgaben WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The callable is marked Nullable because a lookup with no match completes with null instead
    // of throwing.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<AufgabeE>() {
      @Override
      @Nullable
      public AufgabeE call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSchedulesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "schedulesJson");
          final AufgabeE _result;
          // Only the first row is mapped. Any further rows with the same id are ignored; none
          // exist if id is the primary key.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmpEndDate = null;
            } else {
              _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSchedulesJson;
            _tmpSchedulesJson = _cursor.getString(_cursorIndexOfSchedulesJson);
            _result = new AufgabeE(_tmpId,_tmpType,_tmpName,_tmpInstruction,_tmpUnit,_tmpStatus,_tmpPrivacyLevel,_tmpStartDate,_tmpEndDate,_tmpTimezone,_tmpSchedulesJson);
          } else {
            // With no matching row, null goes back through the continuation, so callers must
            // handle a missing task.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the query object released whether the mapping succeeded or
          // threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns an empty list because all eleven columns map directly to a long or a string.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
