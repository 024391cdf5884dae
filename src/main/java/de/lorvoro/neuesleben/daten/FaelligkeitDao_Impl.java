/*
 * Stores, reads and deletes rows of the faelligkeiten table through Room, implementing
 * FaelligkeitDao on top of one shared RoomDatabase. The five writes (upsertAll, update, gemeldet,
 * leeren, loescheAusser) run as suspending calls through CoroutinesRoom.execute and each wraps its
 * statement in its own transaction, so a failure leaves the table as it was. The four reads run
 * SELECT * and turn each cursor row into a FaelligkeitE column by column, using the same 25
 * columns, in the same order, that the insert and update binders write. alleFlow re-runs its query
 * whenever the table changes; the other reads run once per call. The adapters and shared
 * statements are built once in the constructor and reused by later calls.
 */
package de.lorvoro.neuesleben.daten;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FaelligkeitDao_Impl implements FaelligkeitDao {
  // Every query, compiled statement and transaction in this class goes through this one database,
  // so writes here are seen by the reads and by the table observation behind alleFlow.
  private final RoomDatabase __db;

  // Used only by upsertAll; its INSERT OR REPLACE lets one call both add new rows and overwrite
  // stored ones.
  private final EntityInsertionAdapter<FaelligkeitE> __insertionAdapterOfFaelligkeitE;

  // Used only by update; it rewrites all 25 columns of the row found by the entity's id.
  private final EntityDeletionOrUpdateAdapter<FaelligkeitE> __updateAdapterOfFaelligkeitE;

  // Reused by gemeldet through acquire and release, so the SQL is not rebuilt on each call.
  private final SharedSQLiteStatement __preparedStmtOfGemeldet;

  // Reused by leeren through acquire and release, in the same way as the gemeldet statement.
  private final SharedSQLiteStatement __preparedStmtOfLeeren;

  // Only builds the adapter and statement objects and stores the database; no SQL runs here, so
  // constructing the DAO touches no data.
  public FaelligkeitDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFaelligkeitE = new EntityInsertionAdapter<FaelligkeitE>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that clashes with a stored row on a unique key (such as id,
        // if that is the table's key) makes SQLite delete the stored row and insert this one, so
        // upserting a known id overwrites it instead of failing. The 25 placeholders are filled by
        // bind below in the listed column order.
        return "INSERT OR REPLACE INTO `faelligkeiten` (`id`,`taskId`,`taskName`,`taskType`,`instruction`,`unit`,`privacyLevel`,`scheduledAt`,`localDate`,`localTime`,`timezone`,`escalationAt`,`status`,`confirmedAt`,`snoozeCount`,`canSnooze`,`snoozeMinutes`,`gracePeriodMinutes`,`assistanceBy`,`version`,`lokalGeaendert`,`gemeldetAm`,`kontaktAlarmAb`,`kontaktInformiert`,`snoozedAm`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FaelligkeitE entity) {
        // Parameter index n goes to the n-th column in the INSERT list: 1 is id, 8 is scheduledAt,
        // 25 is snoozedAm. Adding, removing or reordering a column means changing this binder, the
        // update binder and the four read mappers together, or values land in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTaskId());
        // taskName, taskType and instruction are bound with bindString and no null check, unlike
        // unit, assistanceBy and the nullable timestamps further down.
        statement.bindString(3, entity.getTaskName());
        statement.bindString(4, entity.getTaskType());
        statement.bindString(5, entity.getInstruction());
        // unit may be null; the check stores SQL NULL for it instead of passing null to
        // bindString.
        if (entity.getUnit() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getUnit());
        }
        statement.bindString(7, entity.getPrivacyLevel());
        statement.bindLong(8, entity.getScheduledAt());
        statement.bindString(9, entity.getLocalDate());
        statement.bindString(10, entity.getLocalTime());
        statement.bindString(11, entity.getTimezone());
        statement.bindLong(12, entity.getEscalationAt());
        statement.bindString(13, entity.getStatus());
        // getConfirmedAt returns a boxed Long; it is unboxed for bindLong only after the null
        // check, and a null is stored as SQL NULL.
        if (entity.getConfirmedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getConfirmedAt());
        }
        statement.bindLong(15, entity.getSnoozeCount());
        // canSnooze is stored as an integer, true as 1 and false as 0; the readers turn it back
        // with != 0.
        final int _tmp = entity.getCanSnooze() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.getSnoozeMinutes());
        statement.bindLong(18, entity.getGracePeriodMinutes());
        if (entity.getAssistanceBy() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAssistanceBy());
        }
        // version is bound as a plain number; nothing in this class reads or changes it apart from
        // writing whatever the entity holds.
        statement.bindLong(20, entity.getVersion());
        // lokalGeaendert is written as 1 or 0, which is what the lokalGeaenderte query matches
        // with its "= 1" test.
        final int _tmp_1 = entity.getLokalGeaendert() ? 1 : 0;
        statement.bindLong(21, _tmp_1);
        // gemeldetAm, like confirmedAt and snoozedAm, is nullable and stored as SQL NULL when
        // absent; the gemeldet method sets it directly in SQL.
        if (entity.getGemeldetAm() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getGemeldetAm());
        }
        // kontaktAlarmAb is a primitive long, so it is bound without a null check and is never
        // stored as NULL by this binder.
        statement.bindLong(23, entity.getKontaktAlarmAb());
        // kontaktInformiert follows the same 1/0 encoding as the other two flags.
        final int _tmp_2 = entity.getKontaktInformiert() ? 1 : 0;
        statement.bindLong(24, _tmp_2);
        if (entity.getSnoozedAm() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getSnoozedAm());
        }
      }
    };
    // EntityDeletionOrUpdateAdapter here runs the UPDATE for one entity; the existing comments at
    // update describe how it behaves when no row matches.
    this.__updateAdapterOfFaelligkeitE = new EntityDeletionOrUpdateAdapter<FaelligkeitE>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a constraint violation stops this statement and undoes what it changed,
        // and the error reaches the caller. The 26th placeholder in the WHERE clause picks the
        // row; the first 25 set every column, id included.
        return "UPDATE OR ABORT `faelligkeiten` SET `id` = ?,`taskId` = ?,`taskName` = ?,`taskType` = ?,`instruction` = ?,`unit` = ?,`privacyLevel` = ?,`scheduledAt` = ?,`localDate` = ?,`localTime` = ?,`timezone` = ?,`escalationAt` = ?,`status` = ?,`confirmedAt` = ?,`snoozeCount` = ?,`canSnooze` = ?,`snoozeMinutes` = ?,`gracePeriodMinutes` = ?,`assistanceBy` = ?,`version` = ?,`lokalGeaendert` = ?,`gemeldetAm` = ?,`kontaktAlarmAb` = ?,`kontaktInformiert` = ?,`snoozedAm` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FaelligkeitE entity) {
        // Indexes 1 to 25 mirror the insert binder exactly, so both writers put the same field
        // into the same column.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTaskId());
        statement.bindString(3, entity.getTaskName());
        statement.bindString(4, entity.getTaskType());
        statement.bindString(5, entity.getInstruction());
        if (entity.getUnit() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getUnit());
        }
        statement.bindString(7, entity.getPrivacyLevel());
        statement.bindLong(8, entity.getScheduledAt());
        statement.bindString(9, entity.getLocalDate());
        statement.bindString(10, entity.getLocalTime());
        statement.bindString(11, entity.getTimezone());
        statement.bindLong(12, entity.getEscalationAt());
        statement.bindString(13, entity.getStatus());
        if (entity.getConfirmedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getConfirmedAt());
        }
        statement.bindLong(15, entity.getSnoozeCount());
        // Same 1/0 boolean encoding as the insert binder, so an updated row reads back the same
        // way as an inserted one.
        final int _tmp = entity.getCanSnooze() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.getSnoozeMinutes());
        statement.bindLong(18, entity.getGracePeriodMinutes());
        if (entity.getAssistanceBy() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAssistanceBy());
        }
        statement.bindLong(20, entity.getVersion());
        final int _tmp_1 = entity.getLokalGeaendert() ? 1 : 0;
        statement.bindLong(21, _tmp_1);
        if (entity.getGemeldetAm() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getGemeldetAm());
        }
        statement.bindLong(23, entity.getKontaktAlarmAb());
        final int _tmp_2 = entity.getKontaktInformiert() ? 1 : 0;
        statement.bindLong(24, _tmp_2);
        if (entity.getSnoozedAm() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getSnoozedAm());
        }
        // The WHERE id comes from the same entity as the SET id, so the row keeps its id and only
        // the other columns change. If no stored row has that id, the UPDATE matches nothing and
        // leaves the table unchanged.
        statement.bindLong(26, entity.getId());
      }
    };
    this.__preparedStmtOfGemeldet = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets gemeldetAm to the given time on the row with the given id and moves its status from
        // SCHEDULED to DUE; any other status is kept. Example: a SCHEDULED row becomes DUE with
        // gemeldetAm = wann, while an OVERDUE row stays OVERDUE but still gets gemeldetAm
        // overwritten, even if it already had a value.
        final String _query = "UPDATE faelligkeiten SET gemeldetAm = ?, status = CASE WHEN status = 'SCHEDULED' THEN 'DUE' ELSE status END WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfLeeren = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so this removes every row in the table whatever its status or
        // lokalGeaendert flag.
        final String _query = "DELETE FROM faelligkeiten";
        return _query;
      }
    };
  }

  // Writes all entities in list order inside one transaction: if any insert throws, endTransaction
  // runs without the success mark and the earlier inserts from the same call are rolled back. An
  // empty list opens and commits a transaction that changes nothing. If the list holds two
  // entities with the same key, the later one replaces the earlier under OR REPLACE.
  @Override
  public Object upsertAll(final List<FaelligkeitE> liste,
      final Continuation<? super Unit> $completion) {
    // The true argument tells CoroutinesRoom this block is a transaction, so it runs on Room's
    // transaction executor instead of the plain query one.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order begin, insert, setTransactionSuccessful, end matters: the success mark is
        // reached only when insert returns normally, and the finally block ends the transaction
        // either way, committing or rolling back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFaelligkeitE.insert(liste);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the stored row that has the same id as faelligkeit. A missing id changes nothing; it does not
  // insert.
  @Override
  public Object update(final FaelligkeitE faelligkeit, final Continuation<? super Unit> $completion) {
    // Runs as a transaction through CoroutinesRoom like upsertAll, so a thrown error from the
    // UPDATE rolls the change back and surfaces in the caller's coroutine.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE with faelligkeit's values. Its row count is not passed on, so the caller
          // cannot tell whether a row matched.
          __updateAdapterOfFaelligkeitE.handle(faelligkeit);
          // Reached only if handle returned without throwing; an OR ABORT failure skips this line
          // and the finally block rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Marks one row as reported at time wann and, for a SCHEDULED row, advances it to DUE, in a
  // single UPDATE inside a transaction. An id with no row matches nothing and the call still
  // completes normally.
  @Override
  public Object gemeldet(final long id, final long wann, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement; it must be handed back through release in the outer
        // finally, which runs even if binding the values or the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfGemeldet.acquire();
        int _argIndex = 1;
        // wann fills placeholder 1 (gemeldetAm) and id fills placeholder 2 (the WHERE id);
        // swapping them would set the timestamp to the id and look up a row by the time.
        _stmt.bindLong(_argIndex, wann);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          // The transaction sits inside the statement's try, so the statement is released only
          // after the transaction has ended, whether it committed or rolled back.
          __db.beginTransaction();
          try {
            // The affected-row count returned here is dropped, so callers cannot tell whether the
            // id existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfGemeldet.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table in one DELETE inside a transaction; rows flagged lokalGeaendert are removed
  // too, so unsent local changes do not survive this call.
  @Override
  public Object leeren(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire and release pattern as gemeldet; the statement has no parameters to bind.
        final SupportSQLiteStatement _stmt = __preparedStmtOfLeeren.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfLeeren.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query when collected and again whenever Room reports a change to
  // faelligkeiten, emitting a fresh list each time. Rows come in ascending scheduledAt order; rows
  // with equal scheduledAt have no defined order between them. An empty table emits an empty list,
  // not null.
  @Override
  public Flow<List<FaelligkeitE>> alleFlow() {
    final String _sql = "SELECT * FROM faelligkeiten ORDER BY scheduledAt";
    // The query object is acquired once and shared by every re-run of the flow, so unlike the
    // one-shot reads it is not released after each query; the finalize below releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query does not run in a transaction; the table-name array is
    // what Room watches to decide when to re-run the callable.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"faelligkeiten"}, new Callable<List<FaelligkeitE>>() {
      @Override
      @NonNull
      public List<FaelligkeitE> call() throws Exception {
        // Runs the SELECT on the database with no cancellation signal, so a query already started
        // here is not cut short by cancelling the collector.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow looks columns up by name, so the mapping does not depend on the
          // table's column order, but a missing column makes the read throw instead of returning
          // partial data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "taskName");
          final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfLocalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "localDate");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfEscalationAt = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConfirmedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedAt");
          final int _cursorIndexOfSnoozeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeCount");
          final int _cursorIndexOfCanSnooze = CursorUtil.getColumnIndexOrThrow(_cursor, "canSnooze");
          final int _cursorIndexOfSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeMinutes");
          final int _cursorIndexOfGracePeriodMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "gracePeriodMinutes");
          final int _cursorIndexOfAssistanceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assistanceBy");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLokalGeaendert = CursorUtil.getColumnIndexOrThrow(_cursor, "lokalGeaendert");
          final int _cursorIndexOfGemeldetAm = CursorUtil.getColumnIndexOrThrow(_cursor, "gemeldetAm");
          final int _cursorIndexOfKontaktAlarmAb = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktAlarmAb");
          final int _cursorIndexOfKontaktInformiert = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktInformiert");
          final int _cursorIndexOfSnoozedAm = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozedAm");
          // getCount only sizes the list up front; rows are still added one by one as the cursor
          // moves.
          final List<FaelligkeitE> _result = new ArrayList<FaelligkeitE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FaelligkeitE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
            final String _tmpTaskName;
            _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
            final String _tmpTaskType;
            _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            // Nullable columns are tested with isNull first so that SQL NULL becomes a Java null
            // in the entity.
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpLocalDate;
            _tmpLocalDate = _cursor.getString(_cursorIndexOfLocalDate);
            final String _tmpLocalTime;
            _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final long _tmpEscalationAt;
            _tmpEscalationAt = _cursor.getLong(_cursorIndexOfEscalationAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            // confirmedAt is read into a boxed Long so a NULL can stay null; reading it straight
            // through getLong would yield a primitive and lose the difference between NULL and a
            // stored number.
            final Long _tmpConfirmedAt;
            if (_cursor.isNull(_cursorIndexOfConfirmedAt)) {
              _tmpConfirmedAt = null;
            } else {
              _tmpConfirmedAt = _cursor.getLong(_cursorIndexOfConfirmedAt);
            }
            final int _tmpSnoozeCount;
            _tmpSnoozeCount = _cursor.getInt(_cursorIndexOfSnoozeCount);
            final boolean _tmpCanSnooze;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanSnooze);
            // Any non-zero stored value reads as true: 1 gives true, 0 gives false, and a stray 2
            // would also give true.
            _tmpCanSnooze = _tmp != 0;
            final int _tmpSnoozeMinutes;
            _tmpSnoozeMinutes = _cursor.getInt(_cursorIndexOfSnoozeMinutes);
            final int _tmpGracePeriodMinutes;
            _tmpGracePeriodMinutes = _cursor.getInt(_cursorIndexOfGracePeriodMinutes);
            final String _tmpAssistanceBy;
            if (_cursor.isNull(_cursorIndexOfAssistanceBy)) {
              _tmpAssistanceBy = null;
            } else {
              _tmpAssistanceBy = _cursor.getString(_cursorIndexOfAssistanceBy);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final boolean _tmpLokalGeaendert;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLokalGeaendert);
            _tmpLokalGeaendert = _tmp_1 != 0;
            final Long _tmpGemeldetAm;
            if (_cursor.isNull(_cursorIndexOfGemeldetAm)) {
              _tmpGemeldetAm = null;
            } else {
              _tmpGemeldetAm = _cursor.getLong(_cursorIndexOfGemeldetAm);
            }
            // kontaktAlarmAb is read as a primitive long with no isNull check, matching the
            // binder, which writes it as a plain number.
            final long _tmpKontaktAlarmAb;
            _tmpKontaktAlarmAb = _cursor.getLong(_cursorIndexOfKontaktAlarmAb);
            final boolean _tmpKontaktInformiert;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfKontaktInformiert);
            _tmpKontaktInformiert = _tmp_2 != 0;
            final Long _tmpSnoozedAm;
            if (_cursor.isNull(_cursorIndexOfSnoozedAm)) {
              _tmpSnoozedAm = null;
            } else {
              _tmpSnoozedAm = _cursor.getLong(_cursorIndexOfSnoozedAm);
            }
            // The FaelligkeitE constructor is called with 25 positional arguments; their order has
            // to match the constructor's parameter order, which the compiler only partly checks
            // because many neighbouring arguments share a type (several Strings, several longs).
            _item = new FaelligkeitE(_tmpId,_tmpTaskId,_tmpTaskName,_tmpTaskType,_tmpInstruction,_tmpUnit,_tmpPrivacyLevel,_tmpScheduledAt,_tmpLocalDate,_tmpLocalTime,_tmpTimezone,_tmpEscalationAt,_tmpStatus,_tmpConfirmedAt,_tmpSnoozeCount,_tmpCanSnooze,_tmpSnoozeMinutes,_tmpGracePeriodMinutes,_tmpAssistanceBy,_tmpVersion,_tmpLokalGeaendert,_tmpGemeldetAm,_tmpKontaktAlarmAb,_tmpKontaktInformiert,_tmpSnoozedAm);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays acquired so the next re-run of the
          // flow can use it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the shared query object when this callable is finalized, which ties its
        // lifetime to the flow that holds the callable.
        _statement.release();
      }
    });
  }

  // Looks up a single row by id and returns it, or null when no row has that id. The query is
  // one-shot: its statement is released after use, and the CancellationSignal lets cancelling the
  // calling coroutine cancel the running query.
  @Override
  public Object byId(final long id, final Continuation<? super FaelligkeitE> $completion) {
    final String _sql = "SELECT * FROM faelligkeiten WHERE id = ?";
    // The 1 is the number of bind arguments; the id is then bound to placeholder 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Passed to CoroutinesRoom.execute so that cancelling the coroutine signals the running query
    // to stop.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FaelligkeitE>() {
      @Override
      @Nullable
      public FaelligkeitE call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "taskName");
          final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfLocalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "localDate");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfEscalationAt = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConfirmedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedAt");
          final int _cursorIndexOfSnoozeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeCount");
          final int _cursorIndexOfCanSnooze = CursorUtil.getColumnIndexOrThrow(_cursor, "canSnooze");
          final int _cursorIndexOfSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeMinutes");
          final int _cursorIndexOfGracePeriodMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "gracePeriodMinutes");
          final int _cursorIndexOfAssistanceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assistanceBy");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLokalGeaendert = CursorUtil.getColumnIndexOrThrow(_cursor, "lokalGeaendert");
          final int _cursorIndexOfGemeldetAm = CursorUtil.getColumnIndexOrThrow(_cursor, "gemeldetAm");
          final int _cursorIndexOfKontaktAlarmAb = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktAlarmAb");
          final int _cursorIndexOfKontaktInformiert = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktInformiert");
          final int _cursorIndexOfSnoozedAm = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozedAm");
          final FaelligkeitE _result;
          // moveToFirst is false on an empty cursor, which is the no-such-id case that yields
          // null. When it is true only the first row is read; any further rows with the same id
          // would be ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
            final String _tmpTaskName;
            _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
            final String _tmpTaskType;
            _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpLocalDate;
            _tmpLocalDate = _cursor.getString(_cursorIndexOfLocalDate);
            final String _tmpLocalTime;
            _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final long _tmpEscalationAt;
            _tmpEscalationAt = _cursor.getLong(_cursorIndexOfEscalationAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpConfirmedAt;
            if (_cursor.isNull(_cursorIndexOfConfirmedAt)) {
              _tmpConfirmedAt = null;
            } else {
              _tmpConfirmedAt = _cursor.getLong(_cursorIndexOfConfirmedAt);
            }
            final int _tmpSnoozeCount;
            _tmpSnoozeCount = _cursor.getInt(_cursorIndexOfSnoozeCount);
            final boolean _tmpCanSnooze;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanSnooze);
            _tmpCanSnooze = _tmp != 0;
            final int _tmpSnoozeMinutes;
            _tmpSnoozeMinutes = _cursor.getInt(_cursorIndexOfSnoozeMinutes);
            final int _tmpGracePeriodMinutes;
            _tmpGracePeriodMinutes = _cursor.getInt(_cursorIndexOfGracePeriodMinutes);
            final String _tmpAssistanceBy;
            if (_cursor.isNull(_cursorIndexOfAssistanceBy)) {
              _tmpAssistanceBy = null;
            } else {
              _tmpAssistanceBy = _cursor.getString(_cursorIndexOfAssistanceBy);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final boolean _tmpLokalGeaendert;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLokalGeaendert);
            _tmpLokalGeaendert = _tmp_1 != 0;
            final Long _tmpGemeldetAm;
            if (_cursor.isNull(_cursorIndexOfGemeldetAm)) {
              _tmpGemeldetAm = null;
            } else {
              _tmpGemeldetAm = _cursor.getLong(_cursorIndexOfGemeldetAm);
            }
            final long _tmpKontaktAlarmAb;
            _tmpKontaktAlarmAb = _cursor.getLong(_cursorIndexOfKontaktAlarmAb);
            final boolean _tmpKontaktInformiert;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfKontaktInformiert);
            _tmpKontaktInformiert = _tmp_2 != 0;
            final Long _tmpSnoozedAm;
            if (_cursor.isNull(_cursorIndexOfSnoozedAm)) {
              _tmpSnoozedAm = null;
            } else {
              _tmpSnoozedAm = _cursor.getLong(_cursorIndexOfSnoozedAm);
            }
            _result = new FaelligkeitE(_tmpId,_tmpTaskId,_tmpTaskName,_tmpTaskType,_tmpInstruction,_tmpUnit,_tmpPrivacyLevel,_tmpScheduledAt,_tmpLocalDate,_tmpLocalTime,_tmpTimezone,_tmpEscalationAt,_tmpStatus,_tmpConfirmedAt,_tmpSnoozeCount,_tmpCanSnooze,_tmpSnoozeMinutes,_tmpGracePeriodMinutes,_tmpAssistanceBy,_tmpVersion,_tmpLokalGeaendert,_tmpGemeldetAm,_tmpKontaktAlarmAb,_tmpKontaktInformiert,_tmpSnoozedAm);
          } else {
            // Null result instead of an exception; the @Nullable on call above marks this, and
            // callers must handle it.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the cursor is closed, since the statement is used for exactly this one
          // query.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns open rows scheduled at or after ab, earliest first, at most max of them. Example: ab =
  // 1000, max = 2 and rows at 900 (DUE), 1000 (SCHEDULED), 1500 (OVERDUE), 2000 (DUE) give the
  // rows at 1000 and 1500; 900 is before ab and 2000 is cut by the limit.
  @Override
  public Object offeneAb(final long ab, final int max,
      final Continuation<? super List<FaelligkeitE>> $completion) {
    // A row is open only if its status is one of these six literals; any other status is excluded.
    // The same list appears in offene, so a status added to one query has to be added to the other
    // to keep them consistent. The >= makes ab inclusive.
    final String _sql = "SELECT * FROM faelligkeiten WHERE status IN ('SCHEDULED','DUE','SNOOZED_ONCE','OVERDUE','ESCALATING','ASSISTANCE_ACCEPTED') AND scheduledAt >= ? ORDER BY scheduledAt LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ab);
    _argIndex = 2;
    // max is bound as an integer for LIMIT: 0 returns an empty list, and in SQLite a negative
    // limit removes the upper bound, returning all matching rows.
    _statement.bindLong(_argIndex, max);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FaelligkeitE>>() {
      @Override
      @NonNull
      public List<FaelligkeitE> call() throws Exception {
        // Same name-based column lookup and row mapping as alleFlow; a schema change has to be
        // reflected in every one of these mappers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "taskName");
          final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfLocalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "localDate");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfEscalationAt = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConfirmedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedAt");
          final int _cursorIndexOfSnoozeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeCount");
          final int _cursorIndexOfCanSnooze = CursorUtil.getColumnIndexOrThrow(_cursor, "canSnooze");
          final int _cursorIndexOfSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeMinutes");
          final int _cursorIndexOfGracePeriodMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "gracePeriodMinutes");
          final int _cursorIndexOfAssistanceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assistanceBy");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLokalGeaendert = CursorUtil.getColumnIndexOrThrow(_cursor, "lokalGeaendert");
          final int _cursorIndexOfGemeldetAm = CursorUtil.getColumnIndexOrThrow(_cursor, "gemeldetAm");
          final int _cursorIndexOfKontaktAlarmAb = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktAlarmAb");
          final int _cursorIndexOfKontaktInformiert = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktInformiert");
          final int _cursorIndexOfSnoozedAm = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozedAm");
          // The list may be shorter than max when fewer open rows exist from ab onward, and empty
          // when none do.
          final List<FaelligkeitE> _result = new ArrayList<FaelligkeitE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FaelligkeitE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
            final String _tmpTaskName;
            _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
            final String _tmpTaskType;
            _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpLocalDate;
            _tmpLocalDate = _cursor.getString(_cursorIndexOfLocalDate);
            final String _tmpLocalTime;
            _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final long _tmpEscalationAt;
            _tmpEscalationAt = _cursor.getLong(_cursorIndexOfEscalationAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpConfirmedAt;
            if (_cursor.isNull(_cursorIndexOfConfirmedAt)) {
              _tmpConfirmedAt = null;
            } else {
              _tmpConfirmedAt = _cursor.getLong(_cursorIndexOfConfirmedAt);
            }
            final int _tmpSnoozeCount;
            _tmpSnoozeCount = _cursor.getInt(_cursorIndexOfSnoozeCount);
            final boolean _tmpCanSnooze;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanSnooze);
            _tmpCanSnooze = _tmp != 0;
            final int _tmpSnoozeMinutes;
            _tmpSnoozeMinutes = _cursor.getInt(_cursorIndexOfSnoozeMinutes);
            final int _tmpGracePeriodMinutes;
            _tmpGracePeriodMinutes = _cursor.getInt(_cursorIndexOfGracePeriodMinutes);
            final String _tmpAssistanceBy;
            if (_cursor.isNull(_cursorIndexOfAssistanceBy)) {
              _tmpAssistanceBy = null;
            } else {
              _tmpAssistanceBy = _cursor.getString(_cursorIndexOfAssistanceBy);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final boolean _tmpLokalGeaendert;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLokalGeaendert);
            _tmpLokalGeaendert = _tmp_1 != 0;
            final Long _tmpGemeldetAm;
            if (_cursor.isNull(_cursorIndexOfGemeldetAm)) {
              _tmpGemeldetAm = null;
            } else {
              _tmpGemeldetAm = _cursor.getLong(_cursorIndexOfGemeldetAm);
            }
            final long _tmpKontaktAlarmAb;
            _tmpKontaktAlarmAb = _cursor.getLong(_cursorIndexOfKontaktAlarmAb);
            final boolean _tmpKontaktInformiert;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfKontaktInformiert);
            _tmpKontaktInformiert = _tmp_2 != 0;
            final Long _tmpSnoozedAm;
            if (_cursor.isNull(_cursorIndexOfSnoozedAm)) {
              _tmpSnoozedAm = null;
            } else {
              _tmpSnoozedAm = _cursor.getLong(_cursorIndexOfSnoozedAm);
            }
            _item = new FaelligkeitE(_tmpId,_tmpTaskId,_tmpTaskName,_tmpTaskType,_tmpInstruction,_tmpUnit,_tmpPrivacyLevel,_tmpScheduledAt,_tmpLocalDate,_tmpLocalTime,_tmpTimezone,_tmpEscalationAt,_tmpStatus,_tmpConfirmedAt,_tmpSnoozeCount,_tmpCanSnooze,_tmpSnoozeMinutes,_tmpGracePeriodMinutes,_tmpAssistanceBy,_tmpVersion,_tmpLokalGeaendert,_tmpGemeldetAm,_tmpKontaktAlarmAb,_tmpKontaktInformiert,_tmpSnoozedAm);
            _result.add(_item);
          }
          // Returned list is in scheduledAt order, as the ORDER BY guarantees; callers relying on
          // the earliest row take index 0.
          return _result;
        } finally {
          _cursor.close();
          // Each call acquires and releases its own query object, so concurrent calls with
          // different ab and max do not share bound values.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row whose status is in the same six-value open list as offeneAb, ordered by
  // scheduledAt, with no time bound and no row limit; an empty result is an empty list.
  @Override
  public Object offene(final Continuation<? super List<FaelligkeitE>> $completion) {
    final String _sql = "SELECT * FROM faelligkeiten WHERE status IN ('SCHEDULED','DUE','SNOOZED_ONCE','OVERDUE','ESCALATING','ASSISTANCE_ACCEPTED') ORDER BY scheduledAt";
    // Zero bind arguments: the status literals are written into the SQL text itself rather than
    // bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FaelligkeitE>>() {
      @Override
      @NonNull
      public List<FaelligkeitE> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "taskName");
          final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfLocalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "localDate");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfEscalationAt = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConfirmedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedAt");
          final int _cursorIndexOfSnoozeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeCount");
          final int _cursorIndexOfCanSnooze = CursorUtil.getColumnIndexOrThrow(_cursor, "canSnooze");
          final int _cursorIndexOfSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeMinutes");
          final int _cursorIndexOfGracePeriodMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "gracePeriodMinutes");
          final int _cursorIndexOfAssistanceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assistanceBy");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLokalGeaendert = CursorUtil.getColumnIndexOrThrow(_cursor, "lokalGeaendert");
          final int _cursorIndexOfGemeldetAm = CursorUtil.getColumnIndexOrThrow(_cursor, "gemeldetAm");
          final int _cursorIndexOfKontaktAlarmAb = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktAlarmAb");
          final int _cursorIndexOfKontaktInformiert = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktInformiert");
          final int _cursorIndexOfSnoozedAm = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozedAm");
          // The list holds one entity per open row, built with the same mapping and null handling
          // as the other reads.
          final List<FaelligkeitE> _result = new ArrayList<FaelligkeitE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FaelligkeitE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
            final String _tmpTaskName;
            _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
            final String _tmpTaskType;
            _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpLocalDate;
            _tmpLocalDate = _cursor.getString(_cursorIndexOfLocalDate);
            final String _tmpLocalTime;
            _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final long _tmpEscalationAt;
            _tmpEscalationAt = _cursor.getLong(_cursorIndexOfEscalationAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpConfirmedAt;
            if (_cursor.isNull(_cursorIndexOfConfirmedAt)) {
              _tmpConfirmedAt = null;
            } else {
              _tmpConfirmedAt = _cursor.getLong(_cursorIndexOfConfirmedAt);
            }
            final int _tmpSnoozeCount;
            _tmpSnoozeCount = _cursor.getInt(_cursorIndexOfSnoozeCount);
            final boolean _tmpCanSnooze;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanSnooze);
            _tmpCanSnooze = _tmp != 0;
            final int _tmpSnoozeMinutes;
            _tmpSnoozeMinutes = _cursor.getInt(_cursorIndexOfSnoozeMinutes);
            final int _tmpGracePeriodMinutes;
            _tmpGracePeriodMinutes = _cursor.getInt(_cursorIndexOfGracePeriodMinutes);
            final String _tmpAssistanceBy;
            if (_cursor.isNull(_cursorIndexOfAssistanceBy)) {
              _tmpAssistanceBy = null;
            } else {
              _tmpAssistanceBy = _cursor.getString(_cursorIndexOfAssistanceBy);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final boolean _tmpLokalGeaendert;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLokalGeaendert);
            _tmpLokalGeaendert = _tmp_1 != 0;
            final Long _tmpGemeldetAm;
            if (_cursor.isNull(_cursorIndexOfGemeldetAm)) {
              _tmpGemeldetAm = null;
            } else {
              _tmpGemeldetAm = _cursor.getLong(_cursorIndexOfGemeldetAm);
            }
            final long _tmpKontaktAlarmAb;
            _tmpKontaktAlarmAb = _cursor.getLong(_cursorIndexOfKontaktAlarmAb);
            final boolean _tmpKontaktInformiert;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfKontaktInformiert);
            _tmpKontaktInformiert = _tmp_2 != 0;
            final Long _tmpSnoozedAm;
            if (_cursor.isNull(_cursorIndexOfSnoozedAm)) {
              _tmpSnoozedAm = null;
            } else {
              _tmpSnoozedAm = _cursor.getLong(_cursorIndexOfSnoozedAm);
            }
            _item = new FaelligkeitE(_tmpId,_tmpTaskId,_tmpTaskName,_tmpTaskType,_tmpInstruction,_tmpUnit,_tmpPrivacyLevel,_tmpScheduledAt,_tmpLocalDate,_tmpLocalTime,_tmpTimezone,_tmpEscalationAt,_tmpStatus,_tmpConfirmedAt,_tmpSnoozeCount,_tmpCanSnooze,_tmpSnoozeMinutes,_tmpGracePeriodMinutes,_tmpAssistanceBy,_tmpVersion,_tmpLokalGeaendert,_tmpGemeldetAm,_tmpKontaktAlarmAb,_tmpKontaktInformiert,_tmpSnoozedAm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released together with the cursor, as in byId and offeneAb, since this query runs only
          // once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows whose lokalGeaendert column is exactly 1, which is how the binders store a
  // true flag. There is no ORDER BY, so the order of the returned list is not defined and callers
  // should not depend on it.
  @Override
  public Object lokalGeaenderte(final Continuation<? super List<FaelligkeitE>> $completion) {
    // The test is "= 1", not "!= 0", so a row holding some other non-zero value would read as true
    // through the mapper yet not be picked here; rows written through this class only ever hold 1
    // or 0.
    final String _sql = "SELECT * FROM faelligkeiten WHERE lokalGeaendert = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FaelligkeitE>>() {
      @Override
      @NonNull
      public List<FaelligkeitE> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfTaskName = CursorUtil.getColumnIndexOrThrow(_cursor, "taskName");
          final int _cursorIndexOfTaskType = CursorUtil.getColumnIndexOrThrow(_cursor, "taskType");
          final int _cursorIndexOfInstruction = CursorUtil.getColumnIndexOrThrow(_cursor, "instruction");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfPrivacyLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyLevel");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfLocalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "localDate");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfEscalationAt = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfConfirmedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmedAt");
          final int _cursorIndexOfSnoozeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeCount");
          final int _cursorIndexOfCanSnooze = CursorUtil.getColumnIndexOrThrow(_cursor, "canSnooze");
          final int _cursorIndexOfSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozeMinutes");
          final int _cursorIndexOfGracePeriodMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "gracePeriodMinutes");
          final int _cursorIndexOfAssistanceBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assistanceBy");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLokalGeaendert = CursorUtil.getColumnIndexOrThrow(_cursor, "lokalGeaendert");
          final int _cursorIndexOfGemeldetAm = CursorUtil.getColumnIndexOrThrow(_cursor, "gemeldetAm");
          final int _cursorIndexOfKontaktAlarmAb = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktAlarmAb");
          final int _cursorIndexOfKontaktInformiert = CursorUtil.getColumnIndexOrThrow(_cursor, "kontaktInformiert");
          final int _cursorIndexOfSnoozedAm = CursorUtil.getColumnIndexOrThrow(_cursor, "snoozedAm");
          // An empty list is returned when no row carries the flag.
          final List<FaelligkeitE> _result = new ArrayList<FaelligkeitE>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FaelligkeitE _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
            final String _tmpTaskName;
            _tmpTaskName = _cursor.getString(_cursorIndexOfTaskName);
            final String _tmpTaskType;
            _tmpTaskType = _cursor.getString(_cursorIndexOfTaskType);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            final String _tmpUnit;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _tmpUnit = null;
            } else {
              _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            }
            final String _tmpPrivacyLevel;
            _tmpPrivacyLevel = _cursor.getString(_cursorIndexOfPrivacyLevel);
            final long _tmpScheduledAt;
            _tmpScheduledAt = _cursor.getLong(_cursorIndexOfScheduledAt);
            final String _tmpLocalDate;
            _tmpLocalDate = _cursor.getString(_cursorIndexOfLocalDate);
            final String _tmpLocalTime;
            _tmpLocalTime = _cursor.getString(_cursorIndexOfLocalTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final long _tmpEscalationAt;
            _tmpEscalationAt = _cursor.getLong(_cursorIndexOfEscalationAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpConfirmedAt;
            if (_cursor.isNull(_cursorIndexOfConfirmedAt)) {
              _tmpConfirmedAt = null;
            } else {
              _tmpConfirmedAt = _cursor.getLong(_cursorIndexOfConfirmedAt);
            }
            final int _tmpSnoozeCount;
            _tmpSnoozeCount = _cursor.getInt(_cursorIndexOfSnoozeCount);
            final boolean _tmpCanSnooze;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanSnooze);
            _tmpCanSnooze = _tmp != 0;
            final int _tmpSnoozeMinutes;
            _tmpSnoozeMinutes = _cursor.getInt(_cursorIndexOfSnoozeMinutes);
            final int _tmpGracePeriodMinutes;
            _tmpGracePeriodMinutes = _cursor.getInt(_cursorIndexOfGracePeriodMinutes);
            final String _tmpAssistanceBy;
            if (_cursor.isNull(_cursorIndexOfAssistanceBy)) {
              _tmpAssistanceBy = null;
            } else {
              _tmpAssistanceBy = _cursor.getString(_cursorIndexOfAssistanceBy);
            }
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final boolean _tmpLokalGeaendert;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLokalGeaendert);
            _tmpLokalGeaendert = _tmp_1 != 0;
            final Long _tmpGemeldetAm;
            if (_cursor.isNull(_cursorIndexOfGemeldetAm)) {
              _tmpGemeldetAm = null;
            } else {
              _tmpGemeldetAm = _cursor.getLong(_cursorIndexOfGemeldetAm);
            }
            final long _tmpKontaktAlarmAb;
            _tmpKontaktAlarmAb = _cursor.getLong(_cursorIndexOfKontaktAlarmAb);
            final boolean _tmpKontaktInformiert;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfKontaktInformiert);
            _tmpKontaktInformiert = _tmp_2 != 0;
            final Long _tmpSnoozedAm;
            if (_cursor.isNull(_cursorIndexOfSnoozedAm)) {
              _tmpSnoozedAm = null;
            } else {
              _tmpSnoozedAm = _cursor.getLong(_cursorIndexOfSnoozedAm);
            }
            _item = new FaelligkeitE(_tmpId,_tmpTaskId,_tmpTaskName,_tmpTaskType,_tmpInstruction,_tmpUnit,_tmpPrivacyLevel,_tmpScheduledAt,_tmpLocalDate,_tmpLocalTime,_tmpTimezone,_tmpEscalationAt,_tmpStatus,_tmpConfirmedAt,_tmpSnoozeCount,_tmpCanSnooze,_tmpSnoozeMinutes,_tmpGracePeriodMinutes,_tmpAssistanceBy,_tmpVersion,_tmpLokalGeaendert,_tmpGemeldetAm,_tmpKontaktAlarmAb,_tmpKontaktInformiert,_tmpSnoozedAm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes every row whose id is not in ids, keeping only the listed ones, in one transaction.
  // Example: stored ids 1, 2, 3 and ids = [2, 5] delete rows 1 and 3; the unknown 5 is simply
  // ignored. With an empty list the SQL reads NOT IN (), which SQLite treats as true for every
  // row, so the whole table is emptied.
  @Override
  public Object loescheAusser(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL is built per call because the number of placeholders depends on ids.size(); for
        // three ids it becomes "DELETE FROM faelligkeiten WHERE id NOT IN (?,?,?)".
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM faelligkeiten WHERE id NOT IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh on each call rather than shared, since its text varies with the list
        // length; a list longer than SQLite's limit on bound parameters makes this compile step
        // throw before any row is touched.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed into the loop variable, so a null entry in ids would throw here,
        // before the transaction starts. Placeholders are filled from 1 upward in list order.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The statement is compiled and bound outside the transaction; only the DELETE itself runs
        // inside it, so a failed delete rolls back while a failed bind never opens one.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Room calls this to learn which type converters the DAO needs; the empty list says none, since
  // every column maps straight to a primitive, a String or a boxed Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
