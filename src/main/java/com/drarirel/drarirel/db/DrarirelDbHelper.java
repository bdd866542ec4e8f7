/*
 * Builds and maintains the app's local SQLite schema through Android's SQLiteOpenHelper callbacks.
 * The framework calls onConfigure first, to pin the locale, and then calls onCreate for a new file
 * or onUpgrade when the stored version is lower than the one passed to the constructor. onCreate
 * runs createTables, which issues one CREATE TABLE and, for most tables, one CREATE INDEX per
 * table from the names in DrarirelTables. onUpgrade runs deleteTables, which drops the prefixed
 * indexes and then the tables, and then rebuilds the schema with createTables. The only state is
 * the logger obtained in the constructor.
 */
package com.drarirel.drarirel.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarirel.drarirel.db.constants.DbTable;
import com.drarirel.drarirel.db.constants.DrarirelTables;
import com.drarirel.drarirel.shared.services.logger.DrarirelLogger;

import java.util.Locale;

/**
 * Owns the schema as a whole: table and index names come from DrarirelTables, and the name each
 * index gets in createTables is rebuilt in deleteTables from the same prefix, so the two methods
 * must stay in step.
 */
public class DrarirelDbHelper extends SQLiteOpenHelper {
	
	/**
	 * The simple class name, used as the tag for every log line this helper writes.
	 */
	private static final String TAG = DrarirelDbHelper.class.getSimpleName();
	/**
	 * Prefix for every index name. createTables names each index PREFIX_INDEX plus its table name,
	 * and deleteTables drops indexes by rebuilding those same strings, so changing it here changes
	 * both sides at once.
	 */
	private static final String PREFIX_INDEX = "idx_";
	/**
	 * Set once in the constructor; writeLog checks it for null before each use, so logging is
	 * skipped rather than failing if no logger is available.
	 */
	private DrarirelLogger dLogger;
	
	/**
	 * Arguments go straight to SQLiteOpenHelper; version is what decides whether onCreate or
	 * onUpgrade runs when the database is first opened for use.
	 */
	public DrarirelDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// Opening the database is deferred by SQLiteOpenHelper until a readable or writable handle
		// is requested, so no schema work happens here.
		super(context, name, factory, version);
		// The context is used only to obtain the shared logger; the helper keeps no reference to
		// it of its own.
		dLogger = DrarirelLogger.getInstance(context);
	}

	/**
	 * Runs on every open, before onCreate, onUpgrade or onOpen, so anything set here applies to
	 * all later statements on this connection.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// The parent implementation is kept in the chain before the locale is changed.
		super.onConfigure(db);
		// Fixes the locale used by the LOCALIZED collation to US English, so text sorting through
		// that collation does not change with the device's language setting.
		db.setLocale(Locale.US);
	}

	/**
	 * Called by SQLiteOpenHelper inside its own transaction when the database file has no schema
	 * yet; any exception thrown from here leaves the version unset.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Logged before the tables are built, so a failure during creation still leaves a trace of
		// which callback was running.
		writeLog(TAG, "onCreate");
		// Builds the full schema; every statement uses IF NOT EXISTS, so a partial earlier run
		// does not make this fail.
		createTables(sqLiteDatabase);
	}

	/**
	 * Rebuilds rather than migrates: oldVersion and newVersion are not read, so moving from any
	 * lower version to any higher one takes the same path and all stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Logged first so the log shows that a schema reset happened before any drop runs.
		writeLog(TAG, "onUpgrade");
		// Must run before createTables: because every create uses IF NOT EXISTS, a table left in
		// place would keep its old columns and the new definition would be silently skipped.
		deleteTables(sqLiteDatabase);
		// Recreates every table and index from scratch with the definitions of the current code.
		createTables(sqLiteDatabase);
	}
	
	/**
	 * Funnels all logging through one null check, so the schema callbacks never depend on the
	 * logger being present.
	 */
	private void writeLog(String tag, String message) {
		// If the logger was never obtained the message is dropped silently; no exception reaches
		// the SQLite callbacks.
		if (dLogger != null) {
			dLogger.write(tag, message);
		}
	}	
	
	/**
	 * Issues the schema as a run of independent blocks, one per table, each with its own
	 * StringBuilder scoped to that block. Names are concatenated without quoting, so every table
	 * and column name from DrarirelTables must be a plain SQL identifier. Every statement is
	 * guarded by IF NOT EXISTS, so the method can run against a partly built database without
	 * error.
	 */
	private void createTables(SQLiteDatabase db) {
		// Logged on both the onCreate and the onUpgrade path, since both end here.
		writeLog(TAG, "createTables");
		{
			// The braces around each block keep each sb local, so one table's SQL can never leak
			// into the next by reuse.
			StringBuilder sb = new StringBuilder("");
			// IF NOT EXISTS turns an existing table into a no-op: the statement does not compare
			// or alter its columns, which is why onUpgrade drops first.
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.USER_DATA.getName());
			sb.append(" (");
			// Every column here is TEXT, so values such as the account id or timezone keep the
			// exact characters given and are never converted to numbers by SQLite's type affinity.
			sb.append(DrarirelTables.USER_DATA.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.APIKEY).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.EMAIL).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.FIRSTNAME).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.LASTNAME).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.USERNAME).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.PASSWORD).append(" TEXT, ");
			sb.append(DrarirelTables.USER_DATA.Columns.TIMEZONE).append(" TEXT, ");
			// REPLACE on USERID means saving a user whose id is already stored deletes the old row
			// and inserts the new one, so any column not supplied in the new insert ends up NULL
			// rather than keeping its old value. Rows with a NULL USERID never conflict, because
			// SQLite treats NULLs as distinct in a UNIQUE constraint.
			sb.append("UNIQUE(").append(DrarirelTables.USER_DATA.Columns.USERID).append(") ON CONFLICT REPLACE)");
			// execSQL runs one statement with no result; a malformed name would throw here and
			// abort the rest of createTables.
			db.execSQL(sb.toString());
			
			// A fresh builder is used for the index statement rather than clearing the one above.
			sb = new StringBuilder("");
			// The index name built below has to match the string listed for this table in
			// deleteTables, or the upgrade path will fail to drop it.
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			// For a table name such as user_data, the resulting index would be idx_user_data.
			sb.append(PREFIX_INDEX).append(DrarirelTables.USER_DATA.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.USER_DATA.getName());
			// A UNIQUE index on USERID, the same column the table's UNIQUE constraint covers.
			sb.append(" (").append(DrarirelTables.USER_DATA.Columns.USERID).append(")");
			// Also guarded by IF NOT EXISTS, so rerunning createTables leaves the existing index
			// in place.
			db.execSQL(sb.toString());
		}
		{
			// Same layout as the daily, weekly and monthly reading tables below, minus the
			// cumulative dose column, keyed on READINGID.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_READINGS.getName()).append(" (");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.READINGID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.CRADLE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.MODE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSE).append(" TEXT, ");
			// REAL columns get floating point affinity, so numeric strings written to VALUE and
			// the dose rate columns are stored as numbers and sort numerically; the TEXT columns
			// do not, so for example "9" sorts after "10" there.
			sb.append(DrarirelTables.CACHED_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSERATEHOUR).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSERATEMAX).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSEDIFFERENTIAL).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.SAMPLETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.READTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.READDATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.ALARMSTATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.ALARMTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSERESET).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DOSIMETERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.SEQUENCE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DATETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.HOURLYDOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.MAXDOSERATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.BATTERYVOLTAGE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.ALERTTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.HASH).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.UUID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DURATION).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_READINGS.Columns.SEQUENCEID).append(" TEXT, ");
			// DATE is INTEGER, unlike the TEXT time columns above, so ordering and range
			// comparisons on it are numeric.
			sb.append(DrarirelTables.CACHED_READINGS.Columns.DATE).append(" INTEGER, ");
			// Fetching the same READINGID again replaces the whole cached row, which keeps one row
			// per reading; readings with a NULL READINGID are never deduplicated.
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_READINGS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			// Index name is PREFIX_INDEX plus this table's name, matching the entry in
			// deleteTables.
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_READINGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_READINGS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_READINGS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Same columns as the plain cached readings table plus CUMULATIVE_DOSE, with the same
			// REPLACE rule on READINGID.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.READINGID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.CRADLE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.MODE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSERATEHOUR).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSERATEMAX).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSEDIFFERENTIAL).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.SAMPLETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.READTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.READDATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.ALARMSTATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.ALARMTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSERESET).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DOSIMETERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.SEQUENCE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DATETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.HOURLYDOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.MAXDOSERATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.BATTERYVOLTAGE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.ALERTTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.HASH).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.UUID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DURATION).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.SEQUENCEID).append(" TEXT, ");
			// CUMULATIVE_DOSE is REAL, so it stores numerically like VALUE.
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.CUMULATIVE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.DATE).append(" INTEGER, ");
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_DAILY_READINGS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_DAILY_READINGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_DAILY_READINGS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Mirrors the daily readings table column for column, with its own table name and its
			// own index.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.READINGID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.CRADLE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.MODE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSERATEHOUR).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSERATEMAX).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSEDIFFERENTIAL).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.SAMPLETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.READTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.READDATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.ALARMSTATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.ALARMTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSERESET).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DOSIMETERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.SEQUENCE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DATETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.HOURLYDOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.MAXDOSERATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.BATTERYVOLTAGE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.ALERTTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.HASH).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.UUID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DURATION).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.SEQUENCEID).append(" TEXT, ");
			// The column name is taken from the CACHED_DAILY_READINGS constants while the table
			// being created is CACHED_WEEKLY_READINGS.
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.CUMULATIVE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.DATE).append(" INTEGER, ");
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_WEEKLY_READINGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_WEEKLY_READINGS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_WEEKLY_READINGS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Mirrors the daily and weekly readings tables, with the same REPLACE rule on
			// READINGID.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.READINGID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.CRADLE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.MODE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSERATEHOUR).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSERATEMAX).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSEDIFFERENTIAL).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.SAMPLETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.READTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.READDATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.ALARMSTATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.ALARMTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSERESET).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DOSIMETERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.SEQUENCE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DATETIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.HOURLYDOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.MAXDOSERATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.BATTERYVOLTAGE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.ALERTTIME).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.HASH).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.UUID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DURATION).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.SEQUENCEID).append(" TEXT, ");
			// As in the weekly block, the cumulative dose column name is taken from
			// CACHED_DAILY_READINGS.Columns.
			sb.append(DrarirelTables.CACHED_DAILY_READINGS.Columns.CUMULATIVE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.DATE).append(" INTEGER, ");
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_MONTHLY_READINGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_MONTHLY_READINGS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_MONTHLY_READINGS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// A smaller table with nine columns, still keyed and indexed on READINGID with REPLACE
			// on conflict.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.READINGID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.DOSEDIFFERENTIAL).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.DATE).append(" INTEGER, ");
			// A repeated READINGID replaces the stored row, so this table holds at most one row
			// per reading id.
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_USER_MAX_READINGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_USER_MAX_READINGS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_USER_MAX_READINGS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Only three columns and no separate index; deleteTables accordingly lists this table
			// among the tables but not among the indexes.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.VALUE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.DATE).append(" INTEGER, ");
			// The key spans all three columns, so REPLACE fires only on an exact repeat of user,
			// value and date; for example user u1 with value 0.5 on date 100 twice gives one row,
			// but the same user and date with value 0.6 adds a second row.
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.USERID);
			sb.append(", ").append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.VALUE).append(", ");
			sb.append(DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.DATE);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
		}
		{
			// Has no UNIQUE constraint, no primary key and no index, so every insert adds a row
			// and identical readings are all kept.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(DrarirelTables.DEVICE_READINGS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.ACCOUNTID).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.DATE).append(" INTEGER, ");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.DOSAGE).append(" REAL, ");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.DRARIREL).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.LONGITUDE).append(" TEXT, ");
			// The column list closes the statement directly, since there is no constraint clause
			// to follow.
			sb.append(DrarirelTables.DEVICE_READINGS.Columns.USERID).append(" TEXT)");
			db.execSQL(sb.toString());
		}
		{
			// Maps a reading id to a location name; REPLACE on READINGID keeps one name per
			// reading, the newest one written.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.READING_LOCATIONS.getName());
			// The missing space after the comma is harmless, because SQL does not need whitespace
			// there.
			sb.append(" (").append(DrarirelTables.READING_LOCATIONS.Columns.READINGID).append(" TEXT,");
			sb.append(DrarirelTables.READING_LOCATIONS.Columns.LOCATIONNAME).append(" TEXT, ");
			sb.append("UNIQUE(").append(DrarirelTables.READING_LOCATIONS.Columns.READINGID);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.READING_LOCATIONS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.READING_LOCATIONS.getName());
			sb.append(" (").append(DrarirelTables.READING_LOCATIONS.Columns.READINGID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Summary rows for one user over one range; the range bounds and all four figures are
			// TEXT, so comparisons on them are by characters, not by number.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.READING_TOTALS.getName());
			sb.append(" (").append(DrarirelTables.READING_TOTALS.Columns.USERID).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.RANGE_START).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.RANGE_END).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.MAX_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.AVERAGE_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.MAX_DOSE_RATE).append(" TEXT, ");
			sb.append(DrarirelTables.READING_TOTALS.Columns.AVERAGE_DOSE_RATE).append(" TEXT, ");
			// The key is the triple of user, range start and range end, so saving totals again for
			// the same range replaces them, while a range with a different end adds a new row.
			sb.append("UNIQUE(").append(DrarirelTables.READING_TOTALS.Columns.USERID);
			sb.append(", ").append(DrarirelTables.READING_TOTALS.Columns.RANGE_START);
			sb.append(", ").append(DrarirelTables.READING_TOTALS.Columns.RANGE_END).append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			// The index covers the same three columns in the same order as the UNIQUE clause.
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.READING_TOTALS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.READING_TOTALS.getName());
			sb.append(" (").append(DrarirelTables.READING_TOTALS.Columns.USERID);
			sb.append(", ").append(DrarirelTables.READING_TOTALS.Columns.RANGE_START);
			sb.append(", ").append(DrarirelTables.READING_TOTALS.Columns.RANGE_END).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Alert rows keyed on alert id and owner id; unlike the reading tables this one uses
			// IGNORE rather than REPLACE.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.ALERT.getName()).append(" (");
			sb.append(DrarirelTables.ALERT.Columns.ALERT_ID).append(" INTEGER, ");
			sb.append(DrarirelTables.ALERT.Columns.CCD).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.DURATION).append(" INTEGER, ");
			sb.append(DrarirelTables.ALERT.Columns.DATE).append(" INTEGER, ");
			sb.append(DrarirelTables.ALERT.Columns.OWNER_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.DOSIMETER_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.USER_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.LOCATION_NAME).append(" TEXT, ");
			// IS_READ is INTEGER, so a boolean flag would be stored here as 0 or 1.
			sb.append(DrarirelTables.ALERT.Columns.IS_READ).append(" INTEGER, ");
			sb.append(DrarirelTables.ALERT.Columns.DATE_FETCHED).append(" INTEGER, ");
			sb.append(DrarirelTables.ALERT.Columns.SUBJECT).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.CONTENT).append(" TEXT, ");
			sb.append(DrarirelTables.ALERT.Columns.PAGE).append(" INTEGER, ");
			// IGNORE means a second insert of the same alert id and owner id is dropped without
			// error and the stored row, including whatever IS_READ and DATE_FETCHED it holds,
			// stays unchanged. Changing this to REPLACE would reset those columns on every
			// re-insert.
			sb.append("UNIQUE(").append(DrarirelTables.ALERT.Columns.ALERT_ID);
			sb.append(", ").append(DrarirelTables.ALERT.Columns.OWNER_ID).append(") ON CONFLICT IGNORE)");
			db.execSQL(sb.toString());
			
			// Named and listed in deleteTables like every other indexed table.
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.ALERT.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.ALERT.getName());
			sb.append(" (").append(DrarirelTables.ALERT.Columns.ALERT_ID);
			sb.append(", ").append(DrarirelTables.ALERT.Columns.OWNER_ID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// The only table here besides LOGS with an INTEGER PRIMARY KEY.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.TIMEZONES.getName());
			sb.append(" (");
			// INTEGER PRIMARY KEY makes ID an alias for SQLite's rowid, so it is unique by
			// definition and assigned automatically when an insert leaves it out.
			sb.append(DrarirelTables.TIMEZONES.Columns.ID).append(" INTEGER PRIMARY KEY, ");
			sb.append(DrarirelTables.TIMEZONES.Columns.NAME).append(" TEXT, ");
			sb.append(DrarirelTables.TIMEZONES.Columns.PREFIX).append(" TEXT, ");
			// NUMERIC affinity stores a value like "5.5" as the number 5.5 and "5" as the integer
			// 5, while text that does not look numeric is kept as text.
			sb.append(DrarirelTables.TIMEZONES.Columns.OFFSET).append(" NUMERIC, ");
			sb.append(DrarirelTables.TIMEZONES.Columns.SORT).append(" INTEGER, ");
			sb.append(DrarirelTables.TIMEZONES.Columns.PHP_TIMEZONE_VALUE).append(" TEXT)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.TIMEZONES.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.TIMEZONES.getName());
			sb.append(" (").append(DrarirelTables.TIMEZONES.Columns.ID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Application log rows; LOG_ID is a rowid alias and DATE fills itself in.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.LOGS.getName());
			sb.append(" (");
			// Without AUTOINCREMENT the rowid may reuse the id of a deleted highest row, unlike
			// the connection log table below.
			sb.append(DrarirelTables.LOGS.Columns.LOG_ID).append(" INTEGER PRIMARY KEY, ");
			sb.append(DrarirelTables.LOGS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.LOGS.Columns.APP_VERSION).append(" TEXT, ");
			sb.append(DrarirelTables.LOGS.Columns.DEVICE_MODEL).append(" TEXT, ");
			sb.append(DrarirelTables.LOGS.Columns.ANDROID_VERSION).append(" TEXT, ");
			sb.append(DrarirelTables.LOGS.Columns.TAG).append(" TEXT, ");
			sb.append(DrarirelTables.LOGS.Columns.MESSAGE).append(" TEXT, ");
			// When an insert omits DATE, SQLite stores the current UTC time as text in the form
			// YYYY-MM-DD HH:MM:SS.
			sb.append(DrarirelTables.LOGS.Columns.DATE).append(" DATETIME DEFAULT CURRENT_TIMESTAMP)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.LOGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.LOGS.getName());
			sb.append(" (").append(DrarirelTables.LOGS.Columns.LOG_ID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// One row per device address; the TEXT primary key carries no ON CONFLICT clause, so
			// inserting a second row with the same ADDRESS fails with a constraint error unless
			// the caller asks for a replace.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.DEVICE_INFOS.getName());
			sb.append(" (");
			// A TEXT primary key is not a rowid alias, so the unique index created below sits next
			// to the table's own key index.
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.ADDRESS).append(" TEXT PRIMARY KEY, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.NAME).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.SERIAL_NUMBER).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.FIRMWARE_REVISION).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.MANUFACTURER_NAME).append(" TEXT, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.CONNECTION_STATE).append(" INTEGER, ");
			sb.append(DrarirelTables.DEVICE_INFOS.Columns.DATE).append(" DATETIME DEFAULT CURRENT_TIMESTAMP)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.DEVICE_INFOS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.DEVICE_INFOS.getName());
			sb.append(" (").append(DrarirelTables.DEVICE_INFOS.Columns.ADDRESS).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Identical layout and rules to the device info table: one row per ADDRESS, a
			// timestamp default on DATE, and the default abort on a duplicate key.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.CRADLES.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CRADLES.Columns.ADDRESS).append(" TEXT PRIMARY KEY, ");
			sb.append(DrarirelTables.CRADLES.Columns.NAME).append(" TEXT, ");
			sb.append(DrarirelTables.CRADLES.Columns.SERIAL_NUMBER).append(" TEXT, ");
			sb.append(DrarirelTables.CRADLES.Columns.FIRMWARE_REVISION).append(" TEXT, ");
			sb.append(DrarirelTables.CRADLES.Columns.MANUFACTURER_NAME).append(" TEXT, ");
			sb.append(DrarirelTables.CRADLES.Columns.CONNECTION_STATE).append(" INTEGER, ");
			sb.append(DrarirelTables.CRADLES.Columns.DATE).append(" DATETIME DEFAULT CURRENT_TIMESTAMP)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CRADLES.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CRADLES.getName());
			sb.append(" (").append(DrarirelTables.CRADLES.Columns.ADDRESS).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Caches location names by coordinate pair; latitude and longitude are REAL here,
			// unlike the TEXT coordinates in the reading tables.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.GEO_LOOKUP.getName());
			sb.append(" (");
			sb.append(DrarirelTables.GEO_LOOKUP.Columns.LATITUDE).append(" REAL, ");
			sb.append(DrarirelTables.GEO_LOOKUP.Columns.LONGITUDE).append(" REAL, ");
			sb.append(DrarirelTables.GEO_LOOKUP.Columns.LOCATION_NAME).append(" TEXT, ");
			// Because the pair is REAL, conflicts need exact floating point equality: 51.5 and
			// 51.5000001 are different keys and both rows are kept.
			sb.append("UNIQUE(").append(DrarirelTables.GEO_LOOKUP.Columns.LATITUDE);
			sb.append(", ").append(DrarirelTables.GEO_LOOKUP.Columns.LONGITUDE);
			sb.append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.GEO_LOOKUP.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.GEO_LOOKUP.getName());
			sb.append(" (").append(DrarirelTables.GEO_LOOKUP.Columns.LATITUDE);
			sb.append(", ").append(DrarirelTables.GEO_LOOKUP.Columns.LONGITUDE).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Stores per-dosimeter settings and status for an account; every column is TEXT,
			// including thresholds, battery level and dose rate.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.ACCOUNT_DOSIMETERS.getName());
			sb.append(" (");
			// ID carries no UNIQUE or primary key clause in the table itself; uniqueness comes
			// only from the index created below.
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.DOSIMETER_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.CRADLE_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.ACCOUNT_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.USER_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.MEASURED_INTERVAL).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.THRESHOLD1).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.THRESHOLD2).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.API_KEY).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.FW_VERSION).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.IN_CRADLE).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.DOSE_RATE).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.ALERT_STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.BATTERY_LEVEL).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.BATTERY_STATUS).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.FIFO_DATA).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.LAST_SEQUENCE_ID).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.SEND_NOW).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.NOW_INTERVAL).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.CUMULATIVE_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.CUMULATIVE_START_DATE).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.TREND_INDICATOR).append(" TEXT, ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.LAST_UPDATED).append(" TEXT)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.ACCOUNT_DOSIMETERS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.ACCOUNT_DOSIMETERS.getName());
			// A UNIQUE index makes a second row with the same ID fail with a constraint error,
			// since an index has no ON CONFLICT clause of its own; a row with a NULL ID is never
			// blocked.
			sb.append(" (").append(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.ID).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Daily totals per date and user; AVERAGE_DOSE and AVERAGE_DOSE_RATE are REAL while
			// the two maximum columns are TEXT.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.CACHED_DAILY_TOTALS.getName());
			sb.append(" (");
			// DATE is also the primary key on its own, with the default abort on conflict, so a
			// single date can hold at most one row no matter which user it belongs to.
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.DATE).append(" TEXT PRIMARY KEY NOT NULL, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.MAX_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.AVERAGE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.MAX_DOSE_RATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.AVERAGE_DOSE_RATE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.READINGS).append(" INTEGER, ");
			// REPLACE applies to the pair of date and user: writing totals again for the same date
			// and user swaps in the new row.
			sb.append("UNIQUE(").append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.USER).append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_DAILY_TOTALS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_DAILY_TOTALS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_DAILY_TOTALS.Columns.USER).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Same layout and rules as the daily totals table, keyed on DATE and on the pair of
			// DATE and USER.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.CACHED_WEEKLY_TOTALS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.DATE).append(" TEXT PRIMARY KEY NOT NULL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.MAX_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.AVERAGE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.MAX_DOSE_RATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.AVERAGE_DOSE_RATE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.READINGS).append(" INTEGER, ");
			sb.append("UNIQUE (").append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.USER).append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_WEEKLY_TOTALS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_WEEKLY_TOTALS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_WEEKLY_TOTALS.Columns.USER).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Same layout and rules as the daily and weekly totals tables.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.CACHED_MONTHLY_TOTALS.getName());
			sb.append(" (");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.DATE).append(" TEXT PRIMARY KEY NOT NULL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.USER).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.MAX_DOSE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.AVERAGE_DOSE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.MAX_DOSE_RATE).append(" TEXT, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.AVERAGE_DOSE_RATE).append(" REAL, ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.READINGS).append(" INTEGER, ");
			sb.append("UNIQUE (").append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.USER).append(") ON CONFLICT REPLACE)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.CACHED_MONTHLY_TOTALS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.CACHED_MONTHLY_TOTALS.getName());
			sb.append(" (").append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.DATE);
			sb.append(", ").append(DrarirelTables.CACHED_MONTHLY_TOTALS.Columns.USER).append(")");
			db.execSQL(sb.toString());
		}
		{
			// Append-only log of dosimeter connections with a location and an INTEGER date.
			StringBuilder sb = new StringBuilder("");
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName()).append(" (");
			// AUTOINCREMENT guarantees each new LOG_ID is larger than any id ever issued in this
			// table, even after the highest rows are deleted.
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.LOG_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.MAC_ADDRESS).append(" TEXT, ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.LATITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.LONGITUDE).append(" TEXT, ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.LOCATION_NAME).append(" TEXT, ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.DATE).append(" INTEGER)");
			db.execSQL(sb.toString());
			
			sb = new StringBuilder("");
			// This is the only index that is not UNIQUE, since many connections can share one DATE
			// value.
			sb.append("CREATE INDEX IF NOT EXISTS ");
			sb.append(PREFIX_INDEX).append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName());
			sb.append(" ON ");
			sb.append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName());
			// Indexing DATE lets SQLite answer ordering and range filters on date without a full
			// table scan.
			sb.append(" (").append(DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.DATE).append(")");
			db.execSQL(sb.toString());
		}
	}
	
	/**
	 * Runs one statement and swallows android.database.SQLException, which SQLiteException
	 * extends. A missing index or table therefore prints a stack trace and the caller carries on
	 * with the next drop.
	 */
	private void safeDrop(SQLiteDatabase db, String query) {
		try {
			// Each DROP goes through here, so one failure never stops the drops after it.
			db.execSQL(query);
		} catch (SQLException e) {
			// Reported on standard error only; the failure does not reach writeLog or the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops every index that createTables names with PREFIX_INDEX, then every table it creates.
	 * Neither DROP uses IF EXISTS, so on a database that lacks an item the statement throws and
	 * safeDrop absorbs the error. A table added to createTables must also be added here, to both
	 * arrays if it gets an index, or an upgrade will leave its old definition in place.
	 */
	private void deleteTables(SQLiteDatabase db) {
		writeLog(TAG, "deleteTables");
		// Nineteen index names, one for each table createTables indexes; the user average and
		// device readings tables are absent because no index is created for them.
		String[] indexes = {
				PREFIX_INDEX + DrarirelTables.USER_DATA.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_READINGS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_DAILY_READINGS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_WEEKLY_READINGS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_MONTHLY_READINGS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_USER_MAX_READINGS.getName(),
				PREFIX_INDEX + DrarirelTables.READING_LOCATIONS.getName(),
				PREFIX_INDEX + DrarirelTables.READING_TOTALS.getName(),
				PREFIX_INDEX + DrarirelTables.ALERT.getName(),
				PREFIX_INDEX + DrarirelTables.TIMEZONES.getName(),
				PREFIX_INDEX + DrarirelTables.LOGS.getName(),
				PREFIX_INDEX + DrarirelTables.DEVICE_INFOS.getName(),
				PREFIX_INDEX + DrarirelTables.GEO_LOOKUP.getName(),
				PREFIX_INDEX + DrarirelTables.ACCOUNT_DOSIMETERS.getName(),
				PREFIX_INDEX + DrarirelTables.CRADLES.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_DAILY_TOTALS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_WEEKLY_TOTALS.getName(),
				PREFIX_INDEX + DrarirelTables.CACHED_MONTHLY_TOTALS.getName(),
				PREFIX_INDEX + DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName()
		};
		// Indexes go first; SQLite drops a table's indexes along with the table, so doing the
		// tables first would make every one of these drops fail and be caught.
		for (String s : indexes) {
			// No IF EXISTS, so a name missing from the database raises an error that safeDrop
			// catches.
			safeDrop(db, "DROP INDEX " + s);
		}
		// Twenty-one tables, the same set createTables creates; no foreign keys are declared, so
		// the order of drops here does not matter.
		DbTable[] dbTables = {
				DrarirelTables.ALERT,
				DrarirelTables.CACHED_READINGS,
				DrarirelTables.CACHED_DAILY_READINGS,
				DrarirelTables.CACHED_WEEKLY_READINGS,
				DrarirelTables.CACHED_MONTHLY_READINGS,
				DrarirelTables.CACHED_USER_AVERAGE_READINGS,
				DrarirelTables.CACHED_USER_MAX_READINGS,
				DrarirelTables.DEVICE_READINGS,
				DrarirelTables.LOGS,
				DrarirelTables.READING_LOCATIONS,
				DrarirelTables.READING_TOTALS,
				DrarirelTables.TIMEZONES,
				DrarirelTables.USER_DATA,
				DrarirelTables.DEVICE_INFOS,
				DrarirelTables.GEO_LOOKUP,
				DrarirelTables.ACCOUNT_DOSIMETERS,
				DrarirelTables.CRADLES,
				DrarirelTables.CACHED_DAILY_TOTALS,
				DrarirelTables.CACHED_WEEKLY_TOTALS,
				DrarirelTables.CACHED_MONTHLY_TOTALS,
				DrarirelTables.DOSIMETER_CONNECTION_LOGS
		};
		// Each table is dropped on its own, so one that is already missing does not keep the rest
		// from going.
		for (DbTable t : dbTables) {
			// After this loop the file holds none of these tables, and onUpgrade's call to
			// createTables rebuilds them empty.
			safeDrop(db, "DROP TABLE " + t.getName());
		}
	}
}
