/*
 * Builds the SQLite database behind the app's four tables (kontakte, aufgaben, faelligkeiten,
 * aktionen) and hands out one DAO for each table. createOpenHelper gives Room a delegate at schema
 * version 1. The delegate creates the tables and writes the identity hash on first open. On every
 * open it stores the connection and starts the invalidation tracker. The tracker watches the same
 * four table names, so DAO Flows re-query after writes. The DAO getters create each *_Impl once,
 * on first use, and bind it to this instance. clearAllTables empties all four tables together.
 */
package de.lorvoro.neuesleben.daten;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database behind Datenbank, written by hand in the style of the other *_Impl files (Room
 * 2.6). The tables carry the column names that the DAO implementations read and write.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Datenbank_Impl extends Datenbank {
  // Cached DAO, set once by kontakte(). It is volatile so the unlocked first read in the getter
  // sees an instance that another thread built inside the synchronized block. The three fields
  // below follow the same rule.
  private volatile KontaktDao _kontaktDao;

  private volatile AufgabeDao _aufgabeDao;

  private volatile FaelligkeitDao _faelligkeitDao;

  private volatile AktionDao _aktionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version. When an existing file has another version, RoomOpenHelper looks
    // for migrations in config. dropAllTables followed by createAllTables is what runs when a
    // destructive fallback is used. The two strings after the delegate are the identity hash and
    // the legacy hash it checks on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These column names and nullabilities must match KontaktDao_Impl. There relationship,
        // email and phone are the nullable columns bound with bindNull, and the other four are
        // always bound.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kontakte` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `relationship` TEXT, `email` TEXT, `phone` TEXT, `statusLabel` TEXT NOT NULL, `permissionsJson` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `aufgaben` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `instruction` TEXT NOT NULL, `unit` TEXT, `status` TEXT NOT NULL, `privacyLevel` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `timezone` TEXT NOT NULL, `schedulesJson` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // An INSERT that omits lokalGeaendert, kontaktAlarmAb or kontaktInformiert stores 0 in
        // them. Every other NOT NULL column must be bound by the writer, or the insert fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `faelligkeiten` (`id` INTEGER NOT NULL, `taskId` INTEGER NOT NULL, `taskName` TEXT NOT NULL, `taskType` TEXT NOT NULL, `instruction` TEXT NOT NULL, `unit` TEXT, `privacyLevel` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `localDate` TEXT NOT NULL, `localTime` TEXT NOT NULL, `timezone` TEXT NOT NULL, `escalationAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `confirmedAt` INTEGER, `snoozeCount` INTEGER NOT NULL, `canSnooze` INTEGER NOT NULL, `snoozeMinutes` INTEGER NOT NULL, `gracePeriodMinutes` INTEGER NOT NULL, `assistanceBy` TEXT, `version` INTEGER NOT NULL, `lokalGeaendert` INTEGER NOT NULL DEFAULT 0, `gemeldetAm` INTEGER, `kontaktAlarmAb` INTEGER NOT NULL DEFAULT 0, `kontaktInformiert` INTEGER NOT NULL DEFAULT 0, `snoozedAm` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_faelligkeiten_id` ON `faelligkeiten` (`id`)");
        // Queries that filter or sort by scheduledAt or status can use these indexes instead of
        // scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_faelligkeiten_scheduledAt` ON `faelligkeiten` (`scheduledAt`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_faelligkeiten_status` ON `faelligkeiten` (`status`)");
        // Rows are keyed by the text idempotencyKey. A second row with the same key meets the
        // primary key, and the writer's conflict strategy decides what happens.
        db.execSQL("CREATE TABLE IF NOT EXISTS `aktionen` (`idempotencyKey` TEXT NOT NULL, `occurrenceId` INTEGER NOT NULL, `action` TEXT NOT NULL, `payloadJson` TEXT, `clientRecordedAt` INTEGER NOT NULL, `versuche` INTEGER NOT NULL, `letzterFehler` TEXT, PRIMARY KEY(`idempotencyKey`))");
        // room_master_table holds one row, id 42, carrying the same identity hash that is passed
        // to RoomOpenHelper below. RoomOpenHelper compares the two on open and refuses a database
        // whose stored hash differs. INSERT OR REPLACE keeps that row single.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1f3c0e2a7d94c5e8f6a2b7c9d0e1f34')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // room_master_table is not dropped here. The following createAllTables overwrites its row
        // through INSERT OR REPLACE.
        db.execSQL("DROP TABLE IF EXISTS `kontakte`");
        db.execSQL("DROP TABLE IF EXISTS `aufgaben`");
        db.execSQL("DROP TABLE IF EXISTS `faelligkeiten`");
        db.execSQL("DROP TABLE IF EXISTS `aktionen`");
        // The field is read once into a local, so the null check and the loop see the same list.
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised and before the callbacks run.
        // Anything they start then runs on this open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // No work runs before or after a migration. Both hooks stay empty.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The tables are created above with one version and no migrations: nothing to compare.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b1f3c0e2a7d94c5e8f6a2b7c9d0e1f34", "5e0c9a7d3b1f2e4a6c8d0b2f4e6a8c0d");
    // The file name and callback come from config, and config's factory builds the helper. The
    // database opens only when a readable or writable database is first requested.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty. The table names passed
    // to a Flow query must be among the four listed here to be observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "kontakte", "aufgaben", "faelligkeiten", "aktionen");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or, if one delete
      // throws, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `kontakte`");
      _db.execSQL("DELETE FROM `aufgaben`");
      _db.execSQL("DELETE FROM `faelligkeiten`");
      _db.execSQL("DELETE FROM `aktionen`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it also runs after a rollback. A full WAL checkpoint moves the
      // log into the main file, and VACUUM then gives the freed space back. VACUUM cannot run
      // inside a transaction, hence the inTransaction check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its Impl asks for. KontaktDao_Impl asks for
    // an empty list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(KontaktDao.class, KontaktDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AufgabeDao.class, AufgabeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FaelligkeitDao.class, FaelligkeitDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AktionDao.class, AktionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, because this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, because there are no auto-migrations. Any version change depends on config.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking. The fast path reads the volatile field without a lock. Inside
  // synchronized(this) the field is checked again, so two racing threads still get the same single
  // KontaktDao_Impl.
  @Override
  public KontaktDao kontakte() {
    if (_kontaktDao != null) {
      return _kontaktDao;
    } else {
      synchronized(this) {
        if(_kontaktDao == null) {
          _kontaktDao = new KontaktDao_Impl(this);
        }
        return _kontaktDao;
      }
    }
  }

  // Same lazy, single-instance pattern as kontakte(), here for AufgabeDao_Impl.
  @Override
  public AufgabeDao aufgaben() {
    if (_aufgabeDao != null) {
      return _aufgabeDao;
    } else {
      synchronized(this) {
        if(_aufgabeDao == null) {
          _aufgabeDao = new AufgabeDao_Impl(this);
        }
        return _aufgabeDao;
      }
    }
  }

  // Same lazy, single-instance pattern, here for FaelligkeitDao_Impl.
  @Override
  public FaelligkeitDao faelligkeiten() {
    if (_faelligkeitDao != null) {
      return _faelligkeitDao;
    } else {
      synchronized(this) {
        if(_faelligkeitDao == null) {
          _faelligkeitDao = new FaelligkeitDao_Impl(this);
        }
        return _faelligkeitDao;
      }
    }
  }

  // Same lazy, single-instance pattern, here for AktionDao_Impl.
  @Override
  public AktionDao aktionen() {
    if (_aktionDao != null) {
      return _aktionDao;
    } else {
      synchronized(this) {
        if(_aktionDao == null) {
          _aktionDao = new AktionDao_Impl(this);
        }
        return _aktionDao;
      }
    }
  }
}
