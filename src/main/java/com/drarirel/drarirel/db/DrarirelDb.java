/*
 * Wraps one SQLite database in a process-wide singleton and maps the app's model objects to and
 * from its tables, using ContentValues to write and Cursor rows to read back. Saves of whole lists
 * run inside one transaction, so a list is stored completely or not at all, and most saves use
 * CONFLICT_REPLACE so that storing the same key again overwrites the row. Day, week and month
 * variants of readings and totals, and the device and cradle tables, share one column-name set and
 * one private helper each, chosen by the DbTable passed in. Every cursor opened here is closed in
 * a finally block, and reads return new objects, empty lists or null when nothing matches.
 */
package com.drarirel.drarirel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.api.API2AccountDosimeterItem;
import com.drarirel.drarirel.api.API2TotalsData;
import com.drarirel.drarirel.api.API2User;
import com.drarirel.drarirel.api.APIGetAlertsResponseItem;
import com.drarirel.drarirel.api.DrarirelReading;
import com.drarirel.drarirel.api.LoginResponse;
import com.drarirel.drarirel.api.TimezoneData;
import com.drarirel.drarirel.db.constants.DbTable;
import com.drarirel.drarirel.db.constants.DbTableAccountDosimeter;
import com.drarirel.drarirel.db.constants.DbTableAlert;
import com.drarirel.drarirel.db.constants.DbTableCachedDailyReadings;
import com.drarirel.drarirel.db.constants.DbTableCachedDailyTotals;
import com.drarirel.drarirel.db.constants.DbTableDeviceInfo;
import com.drarirel.drarirel.db.constants.DbTableDosimeterConnectionLogs;
import com.drarirel.drarirel.db.constants.DbTableGeoLookup;
import com.drarirel.drarirel.db.constants.DbTableTimezones;
import com.drarirel.drarirel.db.constants.DbTableUserData;
import com.drarirel.drarirel.db.constants.DrarirelTables;
import com.drarirel.drarirel.shared.fragments.models.AccountDosimeterData;
import com.drarirel.drarirel.shared.fragments.models.AlertData;
import com.drarirel.drarirel.shared.fragments.models.ApiDateRange;
import com.drarirel.drarirel.shared.fragments.models.DeviceInfoData;
import com.drarirel.drarirel.shared.fragments.models.DosimeterConnectionLogData;
import com.drarirel.drarirel.shared.fragments.models.UserLocation;
import com.drarirel.drarirel.shared.utils.BoundingArea;
import com.drarirel.drarirel.shared.utils.GeoUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Local cache of the app: contacts and the saved user, alerts, report readings and totals, account
 * dosimeters, seen dosimeters and cradles, connection logs, time zones and reverse geocoding
 * results. One instance per process, over the schema defined by DrarirelDbHelper.
 */
public class DrarirelDb {

	/**
	 * File name of the database in the app's private storage, handed to DrarirelDbHelper together
	 * with the version.
	 */
	private static final String DATABASE_NAME = "drarirel.db";
	/**
	 * Raising this drops and rebuilds every table, see DrarirelDbHelper.onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Connection logs and app logs older than this (7 days) are removed by clearOldLogs.
	 */
	private static final long LOG_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;

	/**
	 * volatile lets the unlocked null check in getInstance see a fully constructed object that
	 * another thread published.
	 */
	private static volatile DrarirelDb instance;

	/**
	 * The helper opens or creates the database lazily, on the first getDb call.
	 */
	private final DrarirelDbHelper dbHelper;

	private DrarirelDb(Context context) {
		this.dbHelper = new DrarirelDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The instance keeps the application context, so any context may be passed.
	 */
	public static DrarirelDb getInstance(Context context) {
		// First check without the lock keeps later calls cheap; the second check inside the lock
		// stops two racing threads from each building an instance.
		if (instance == null) {
			synchronized (DrarirelDb.class) {
				if (instance == null) {
					// The application context is kept so that no activity is held for the life of
					// the process; the given context is used only when it has no application
					// context.
					Context appContext = context.getApplicationContext();
					instance = new DrarirelDb(appContext != null ? appContext : context);
				}
			}
		}
		return instance;
	}

	private SQLiteDatabase getDb() {
		// SQLiteOpenHelper keeps the opened database, so repeated calls share one connection; the
		// first call may create or upgrade the schema.
		return dbHelper.getWritableDatabase();
	}

	//--- Contacts and saved user ---//

	/**
	 * Replaces the stored contacts of every account in the list with the list's users. The email is
	 * also stored as the username, since that is what the user logs in with.
	 */
	public void saveContacts(List<API2User> users) {
		// A null list changes nothing; an empty list runs an empty transaction and deletes
		// nothing.
		if (users == null) {
			return;
		}
		DbTableUserData.Column c = DrarirelTables.USER_DATA.Columns;
		// LinkedHashSet removes duplicate accounts, so each is cleared once. For example, users in
		// accounts A, A and B give two deletes, one for A and one for B.
		Set<String> accounts = new LinkedHashSet<>();
		for (API2User user : users) {
			// Users without an account are still inserted below, but no existing rows are cleared
			// for them.
			if (user.Account != null) {
				accounts.add(user.Account);
			}
		}
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			// Deleting before inserting makes the list the full set of contacts for those
			// accounts, so contacts dropped on the server disappear here too.
			for (String account : accounts) {
				db.delete(DrarirelTables.USER_DATA.getName(), c.ACCOUNTID + " = ?", new String[]{account});
			}
			for (API2User user : users) {
				ContentValues values = new ContentValues();
				values.put(c.ACCOUNTID, user.Account);
				values.put(c.APIKEY, user.ApiKey);
				values.put(c.EMAIL, user.Email);
				values.put(c.FIRSTNAME, user.FirstName);
				values.put(c.LASTNAME, user.LastName);
				values.put(c.USERID, user.ID);
				values.put(c.USERNAME, user.Email);
				values.put(c.PASSWORD, user.Password);
				values.put(c.TIMEZONE, user.Timezone);
				db.insert(DrarirelTables.USER_DATA.getName(), null, values);
			}
			// Without this mark, endTransaction rolls back, and the deletes and inserts are both
			// undone.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Contacts of the account in the order they were saved. Empty for a null account.
	 */
	public List<API2User> getContacts(String account) {
		List<API2User> contacts = new ArrayList<>();
		// A null account returns early with an empty list instead of binding a null argument.
		if (account == null) {
			return contacts;
		}
		DbTableUserData.Column c = DrarirelTables.USER_DATA.Columns;
		// Ordering by rowid returns the contacts in the order they were inserted.
		Cursor cursor = getDb().query(DrarirelTables.USER_DATA.getName(), null,
				c.ACCOUNTID + " = ?", new String[]{account}, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				API2User user = new API2User();
				user.ID = getString(cursor, c.USERID);
				user.Account = getString(cursor, c.ACCOUNTID);
				user.Email = getString(cursor, c.EMAIL);
				user.Password = getString(cursor, c.PASSWORD);
				user.FirstName = getString(cursor, c.FIRSTNAME);
				user.LastName = getString(cursor, c.LASTNAME);
				user.ApiKey = getString(cursor, c.APIKEY);
				user.Timezone = getString(cursor, c.TIMEZONE);
				contacts.add(user);
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * Writes the user's first name, last name and time zone to the stored contact with the same ID.
	 */
	public void updateContact(API2User user) {
		// Only these three columns change; the email, key and password of the row are kept. No
		// matching ID means nothing is updated.
		DbTableUserData.Column c = DrarirelTables.USER_DATA.Columns;
		ContentValues values = new ContentValues();
		values.put(c.FIRSTNAME, user.FirstName);
		values.put(c.LASTNAME, user.LastName);
		values.put(c.TIMEZONE, user.Timezone);
		getDb().update(DrarirelTables.USER_DATA.getName(), values, c.USERID + " = ?", new String[]{user.ID});
	}

	/**
	 * Stores the logged-in user under the username they logged in with, replacing the row of the
	 * same user ID, so getSavedUserData finds it before the contacts are synced.
	 */
	public void saveUserData(String username, LoginResponse loginResponse) {
		DbTableUserData.Column c = DrarirelTables.USER_DATA.Columns;
		ContentValues values = new ContentValues();
		values.put(c.ACCOUNTID, loginResponse.Account);
		values.put(c.APIKEY, loginResponse.ApiKey);
		values.put(c.EMAIL, loginResponse.Email);
		values.put(c.FIRSTNAME, loginResponse.FirstName);
		values.put(c.LASTNAME, loginResponse.LastName);
		values.put(c.USERID, loginResponse.ID);
		// Unlike saveContacts, which stores the email here, USERNAME takes the name exactly as it
		// was typed at login.
		values.put(c.USERNAME, username);
		values.put(c.PASSWORD, loginResponse.Password);
		values.put(c.TIMEZONE, loginResponse.Timezone);
		getDb().insert(DrarirelTables.USER_DATA.getName(), null, values);
	}

	/**
	 * The stored user whose username (email) matches, ignoring case, as a login response. Only the
	 * fields kept in user_data are filled. Null when nothing is stored for the username.
	 */
	public LoginResponse getSavedUserData(String username) {
		// A null username returns null at once.
		if (username == null) {
			return null;
		}
		DbTableUserData.Column c = DrarirelTables.USER_DATA.Columns;
		// COLLATE NOCASE folds ASCII letters only; ordering by rowid with limit 1 picks the
		// earliest stored row when several match.
		Cursor cursor = getDb().query(DrarirelTables.USER_DATA.getName(), null,
				c.USERNAME + " = ? COLLATE NOCASE", new String[]{username}, null, null, "rowid", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			LoginResponse loginResponse = new LoginResponse();
			loginResponse.ID = getString(cursor, c.USERID);
			loginResponse.Account = getString(cursor, c.ACCOUNTID);
			loginResponse.Email = getString(cursor, c.EMAIL);
			loginResponse.Password = getString(cursor, c.PASSWORD);
			loginResponse.FirstName = getString(cursor, c.FIRSTNAME);
			loginResponse.LastName = getString(cursor, c.LASTNAME);
			loginResponse.ApiKey = getString(cursor, c.APIKEY);
			loginResponse.Timezone = getString(cursor, c.TIMEZONE);
			return loginResponse;
		} finally {
			cursor.close();
		}
	}

	//--- Alerts ---//

	/**
	 * Stores one page of alerts for the logged-in user of appData. Alerts already stored for that
	 * user are kept as they are (the table ignores them), so their read state survives. Returns the
	 * number of alerts that were new.
	 */
	public long saveAlerts(AppData appData, List<APIGetAlertsResponseItem> items, int page) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		// Needs a login response in appData; its ID tags every alert in the page, which keeps the
		// alerts of different users apart.
		String ownerId = appData.getLoginResponse().ID;
		// One timestamp serves the whole page, so every row saved in this call gets the same
		// DATE_FETCHED.
		long currentTime = appData.getCurrentGmtTime();
		long rowsInserted = 0;
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (APIGetAlertsResponseItem item : items) {
				AlertData alert = new AlertData(item, currentTime);
				ContentValues values = new ContentValues();
				values.put(c.ALERT_ID, alert.getAlert_id());
				// Doubles are stored as text; getAlerts reads them back with getDouble, and SQLite
				// converts the numeric text.
				values.put(c.CCD, Double.toString(alert.getCcd()));
				values.put(c.DURATION, alert.getDuration());
				values.put(c.DATE, alert.getDate());
				values.put(c.OWNER_ID, ownerId);
				values.put(c.DOSIMETER_ID, alert.getDosimeterID());
				values.put(c.LATITUDE, Double.toString(alert.getLocation().getLatitude()));
				values.put(c.LONGITUDE, Double.toString(alert.getLocation().getLongitude()));
				values.put(c.USER_ID, alert.getUser().ID);
				values.put(c.LOCATION_NAME, alert.getLocation().getLocationName());
				values.put(c.IS_READ, alert.is_read() ? 1 : 0);
				values.put(c.DATE_FETCHED, currentTime);
				values.put(c.SUBJECT, alert.getSubject());
				values.put(c.CONTENT, alert.getContent());
				// Records which page of the server list each alert came from.
				values.put(c.PAGE, page);
				// insert gives -1 when the table's ON CONFLICT IGNORE skipped the row
				if (db.insert(DrarirelTables.ALERT.getName(), null, values) != -1) {
					rowsInserted++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return rowsInserted;
	}

	/**
	 * Alerts of the owner dated after afterDate, newest first. A null limit returns all of them.
	 */
	public List<AlertData> getAlerts(String ownerId, long afterDate, Integer limit) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		List<AlertData> alerts = new ArrayList<>();
		// The strict > leaves out an alert dated exactly afterDate. Alerts with the same date come
		// out by alert ID, highest first. A limit of 10 returns only the ten newest.
		Cursor cursor = getDb().query(DrarirelTables.ALERT.getName(), null,
				c.OWNER_ID + " = ? AND " + c.DATE + " > ?",
				new String[]{ownerId, Long.toString(afterDate)}, null, null,
				c.DATE + " DESC, " + c.ALERT_ID + " DESC",
				limit != null ? limit.toString() : null);
		try {
			while (cursor.moveToNext()) {
				AlertData alert = new AlertData();
				alert.setAlert_id(cursor.getLong(cursor.getColumnIndexOrThrow(c.ALERT_ID)));
				alert.setCcd(cursor.getDouble(cursor.getColumnIndexOrThrow(c.CCD)));
				alert.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(c.DURATION)));
				alert.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(c.DATE)));
				alert.setDosimeterID(getString(cursor, c.DOSIMETER_ID));
				API2User user = new API2User();
				user.ID = getString(cursor, c.USER_ID);
				alert.setUser(user);
				UserLocation location = new UserLocation();
				location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(c.LATITUDE)));
				location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(c.LONGITUDE)));
				location.setLocationName(getString(cursor, c.LOCATION_NAME));
				alert.setLocation(location);
				// IS_READ holds 0 or 1, as written by saveAlerts and tagAlertAsRead; any nonzero
				// value counts as read.
				alert.setIs_read(cursor.getInt(cursor.getColumnIndexOrThrow(c.IS_READ)) != 0);
				alert.setSubject(getString(cursor, c.SUBJECT));
				alert.setContent(getString(cursor, c.CONTENT));
				alerts.add(alert);
			}
		} finally {
			cursor.close();
		}
		return alerts;
	}

	/**
	 * Number of unread alerts stored for the owner.
	 */
	public int countNewAlerts(String ownerId) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		// queryNumEntries gives a long, which is cast to int here.
		return (int) DatabaseUtils.queryNumEntries(getDb(), DrarirelTables.ALERT.getName(),
				c.OWNER_ID + " = ? AND " + c.IS_READ + " = 0", new String[]{ownerId});
	}

	/**
	 * Marks the alert read, in the database and on the object passed in.
	 */
	public void tagAlertAsRead(AlertData alertData) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		ContentValues values = new ContentValues();
		values.put(c.IS_READ, 1);
		// The row is matched by alert ID alone, not by owner, so every stored row with that ID is
		// marked.
		getDb().update(DrarirelTables.ALERT.getName(), values,
				c.ALERT_ID + " = ?", new String[]{Long.toString(alertData.getAlert_id())});
		// The object is marked read even when no row matched.
		alertData.setIs_read(true);
	}

	public void deleteAlertData(AlertData alertData) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		// Removes every stored row with this alert ID, whatever its owner.
		getDb().delete(DrarirelTables.ALERT.getName(),
				c.ALERT_ID + " = ?", new String[]{Long.toString(alertData.getAlert_id())});
	}

	public void clearAlertCacheForUser(String ownerId) {
		DbTableAlert.Column c = DrarirelTables.ALERT.Columns;
		// Removes all of the owner's alerts, read and unread.
		getDb().delete(DrarirelTables.ALERT.getName(), c.OWNER_ID + " = ?", new String[]{ownerId});
	}

	//--- Report readings and totals ---//

	public void saveDailyReadings(List<DrarirelReading> readings) {
		// The public day, week and month wrappers differ only in the table they pass to the shared
		// helper.
		saveReadings(DrarirelTables.CACHED_DAILY_READINGS, readings);
	}

	public void saveWeeklyReadings(List<DrarirelReading> readings) {
		saveReadings(DrarirelTables.CACHED_WEEKLY_READINGS, readings);
	}

	public void saveMonthlyReadings(List<DrarirelReading> readings) {
		saveReadings(DrarirelTables.CACHED_MONTHLY_READINGS, readings);
	}

	/**
	 * Same pattern for reads: the table is chosen here and the query is shared.
	 */
	public List<DrarirelReading> getDailyReadingsForUser(String userId, ApiDateRange dateRange) {
		return getReadingsForUser(DrarirelTables.CACHED_DAILY_READINGS, userId, dateRange);
	}

	public List<DrarirelReading> getWeeklyReadingsForUser(String userId, ApiDateRange dateRange) {
		return getReadingsForUser(DrarirelTables.CACHED_WEEKLY_READINGS, userId, dateRange);
	}

	public List<DrarirelReading> getMonthlyReadingsForUser(String userId, ApiDateRange dateRange) {
		return getReadingsForUser(DrarirelTables.CACHED_MONTHLY_READINGS, userId, dateRange);
	}

	/**
	 * Totals follow the same pattern, keyed by a period string instead of a user.
	 */
	public void saveDailyTotals(String key, API2TotalsData totals) {
		saveTotals(DrarirelTables.CACHED_DAILY_TOTALS, key, totals);
	}

	public void saveWeeklyTotals(String key, API2TotalsData totals) {
		saveTotals(DrarirelTables.CACHED_WEEKLY_TOTALS, key, totals);
	}

	public void saveMonthlyTotals(String key, API2TotalsData totals) {
		saveTotals(DrarirelTables.CACHED_MONTHLY_TOTALS, key, totals);
	}

	public API2TotalsData getDailyTotals(String key) {
		return getTotals(DrarirelTables.CACHED_DAILY_TOTALS, key);
	}

	public API2TotalsData getWeeklyTotals(String key) {
		return getTotals(DrarirelTables.CACHED_WEEKLY_TOTALS, key);
	}

	public API2TotalsData getMonthlyTotals(String key) {
		return getTotals(DrarirelTables.CACHED_MONTHLY_TOTALS, key);
	}

	/**
	 * Drops the user's cached readings from every reading table, and all cached period totals,
	 * which are stored per period key and not per user.
	 */
	public void clearReadingsCache(String userId) {
		// One-element argument array, reused for the tables that match on USERID only.
		String[] args = new String[]{userId};
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			// CACHED_READINGS is cleared here, although saveReadings never writes to it.
			DbTable[] readingTables = {
					DrarirelTables.CACHED_READINGS,
					DrarirelTables.CACHED_DAILY_READINGS,
					DrarirelTables.CACHED_WEEKLY_READINGS,
					DrarirelTables.CACHED_MONTHLY_READINGS
			};
			// These tables share the reading column names, so one set of names serves all.
			DbTableCachedDailyReadings.Column c = DrarirelTables.CACHED_DAILY_READINGS.Columns;
			for (DbTable table : readingTables) {
				// userId is bound twice so that a row matches whether it carries the user in
				// UserId or in User.
				db.delete(table.getName(), c.USERID + " = ? OR " + c.USER + " = ?", new String[]{userId, userId});
			}
			// The user max table was created with only a subset of the reading columns.
			db.delete(DrarirelTables.CACHED_USER_MAX_READINGS.getName(),
					DrarirelTables.CACHED_USER_MAX_READINGS.Columns.USERID + " = ?", args);
			db.delete(DrarirelTables.CACHED_USER_AVERAGE_READINGS.getName(),
					DrarirelTables.CACHED_USER_AVERAGE_READINGS.Columns.USERID + " = ?", args);
			db.delete(DrarirelTables.READING_TOTALS.getName(),
					DrarirelTables.READING_TOTALS.Columns.USERID + " = ?", args);
			// A null where clause deletes every row, so the totals of all users and keys are gone.
			db.delete(DrarirelTables.CACHED_DAILY_TOTALS.getName(), null, null);
			db.delete(DrarirelTables.CACHED_WEEKLY_TOTALS.getName(), null, null);
			db.delete(DrarirelTables.CACHED_MONTHLY_TOTALS.getName(), null, null);
			// All the deletes commit together; a failure in any of them rolls back the whole
			// clear.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Readings are keyed by ID, so a re-fetched reading replaces its stored copy. DATE holds the
	 * reading time in milliseconds, taken from ReadDate or else ReadTime (epoch seconds); a reading
	 * with neither gets no DATE and is never found by a range query.
	 */
	private void saveReadings(DbTable table, List<DrarirelReading> readings) {
		// The daily, weekly and monthly reading tables use the same column names.
		DbTableCachedDailyReadings.Column c = DrarirelTables.CACHED_DAILY_READINGS.Columns;
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (DrarirelReading r : readings) {
				ContentValues values = new ContentValues();
				// The ID goes into READINGID; the CONFLICT_REPLACE below relies on the table's key
				// to replace the older copy of a reading.
				values.put(c.READINGID, r.ID);
				values.put(c.DRARIREL, r.Drarirel);
				values.put(c.CRADLE, r.Cradle);
				values.put(c.USER, r.User);
				values.put(c.ACCOUNTID, r.Account);
				values.put(c.MODE, r.Mode);
				values.put(c.DOSE, r.Dose);
				// DoseRate is stored in the VALUE column, and getReadingsForUser maps it back from
				// there.
				values.put(c.VALUE, r.DoseRate);
				values.put(c.DOSERATEHOUR, r.DoseRateHour);
				values.put(c.DOSERATEMAX, r.DoseRateMax);
				values.put(c.DOSEDIFFERENTIAL, r.DoseDifferential);
				values.put(c.LONGITUDE, r.Longitude);
				values.put(c.LATITUDE, r.Latitude);
				values.put(c.SAMPLETIME, r.SampleTime);
				values.put(c.READTIME, r.ReadTime);
				values.put(c.READDATE, r.ReadDate);
				values.put(c.ALARMSTATUS, r.AlarmStatus);
				values.put(c.ALARMTIME, r.AlarmTime);
				values.put(c.DOSERESET, r.DoseReset);
				values.put(c.DOSIMETERID, r.DosimeterId);
				values.put(c.SEQUENCE, r.Sequence);
				values.put(c.DATETIME, r.DateTime);
				values.put(c.HOURLYDOSE, r.HourlyDose);
				values.put(c.MAXDOSERATE, r.MaxDoseRate);
				values.put(c.BATTERYVOLTAGE, r.BatteryVoltage);
				values.put(c.ALERTTIME, r.AlertTime);
				values.put(c.STATUS, r.Status);
				values.put(c.USERID, r.UserId);
				values.put(c.HASH, r.Hash);
				values.put(c.UUID, r.UUID);
				values.put(c.DURATION, r.Duration);
				values.put(c.SEQUENCEID, r.SequenceId);
				values.put(c.CUMULATIVE_DOSE, r.CumulativeDose);
				// Worked example: ReadDate "abc" gives null, so ReadTime " 86400 " is used; it is
				// trimmed and parsed to 86400, then stored as 86400000.
				Long millis = toMillis(r.ReadDate);
				if (millis == null) {
					millis = toMillis(r.ReadTime);
				}
				values.put(c.DATE, millis);
				// Insert-or-replace keeps one row per reading key within the transaction.
				db.insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Readings of the user (matched on UserId or User) whose time lies in the range, both ends
	 * included, oldest first.
	 */
	private List<DrarirelReading> getReadingsForUser(DbTable table, String userId, ApiDateRange dateRange) {
		// The daily column names serve the weekly and monthly tables as well.
		DbTableCachedDailyReadings.Column c = DrarirelTables.CACHED_DAILY_READINGS.Columns;
		List<DrarirelReading> readings = new ArrayList<>();
		// Start and end are bound as decimal strings and compared with the DATE column, which
		// saveReadings fills in milliseconds.
		Cursor cursor = getDb().query(table.getName(), null,
				"(" + c.USERID + " = ? OR " + c.USER + " = ?) AND " + c.DATE + " >= ? AND " + c.DATE + " <= ?",
				new String[]{userId, userId, Long.toString(dateRange.getStart()), Long.toString(dateRange.getEnd())},
				null, null, c.DATE + " ASC");
		try {
			while (cursor.moveToNext()) {
				DrarirelReading r = new DrarirelReading();
				r.ID = getString(cursor, c.READINGID);
				r.Drarirel = getString(cursor, c.DRARIREL);
				r.Cradle = getString(cursor, c.CRADLE);
				r.User = getString(cursor, c.USER);
				r.Account = getString(cursor, c.ACCOUNTID);
				r.Mode = getString(cursor, c.MODE);
				r.Dose = getString(cursor, c.DOSE);
				r.DoseRate = getString(cursor, c.VALUE);
				r.DoseRateHour = getString(cursor, c.DOSERATEHOUR);
				r.DoseRateMax = getString(cursor, c.DOSERATEMAX);
				r.DoseDifferential = getString(cursor, c.DOSEDIFFERENTIAL);
				r.Longitude = getString(cursor, c.LONGITUDE);
				r.Latitude = getString(cursor, c.LATITUDE);
				r.SampleTime = getString(cursor, c.SAMPLETIME);
				r.ReadTime = getString(cursor, c.READTIME);
				r.ReadDate = getString(cursor, c.READDATE);
				r.AlarmStatus = getString(cursor, c.ALARMSTATUS);
				r.AlarmTime = getString(cursor, c.ALARMTIME);
				r.DoseReset = getString(cursor, c.DOSERESET);
				r.DosimeterId = getString(cursor, c.DOSIMETERID);
				r.Sequence = getString(cursor, c.SEQUENCE);
				r.DateTime = getString(cursor, c.DATETIME);
				r.HourlyDose = getString(cursor, c.HOURLYDOSE);
				r.MaxDoseRate = getString(cursor, c.MAXDOSERATE);
				r.BatteryVoltage = getString(cursor, c.BATTERYVOLTAGE);
				r.AlertTime = getString(cursor, c.ALERTTIME);
				r.Status = getString(cursor, c.STATUS);
				r.UserId = getString(cursor, c.USERID);
				r.Hash = getString(cursor, c.HASH);
				r.UUID = getString(cursor, c.UUID);
				r.Duration = getString(cursor, c.DURATION);
				r.SequenceId = getString(cursor, c.SEQUENCEID);
				r.CumulativeDose = getString(cursor, c.CUMULATIVE_DOSE);
				// DATE is never null here, because the range conditions already exclude rows
				// without it.
				r.DateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(c.DATE));
				readings.add(r);
			}
		} finally {
			cursor.close();
		}
		return readings;
	}

	/**
	 * Totals are stored under their period key. Null totals remove what was stored for the key, so
	 * an answer without totals does not leave older figures behind.
	 */
	private void saveTotals(DbTable table, String key, API2TotalsData totals) {
		// The daily, weekly and monthly totals tables use the same column names.
		DbTableCachedDailyTotals.Column c = DrarirelTables.CACHED_DAILY_TOTALS.Columns;
		// A null totals object removes the key's row instead of storing empty figures.
		if (totals == null) {
			getDb().delete(table.getName(), c.DATE + " = ?", new String[]{key});
			return;
		}
		ContentValues values = new ContentValues();
		// The period key goes into the DATE column, so getTotals and the null-totals delete both
		// look it up there.
		values.put(c.DATE, key);
		values.put(c.MAX_DOSE, totals.getMax_dose());
		values.put(c.AVERAGE_DOSE, totals.getAverage_dose());
		values.put(c.MAX_DOSE_RATE, totals.getMax_dose_rate());
		values.put(c.AVERAGE_DOSE_RATE, totals.getAverage_dose_rate());
		values.put(c.READINGS, totals.getReadings());
		// Saving the same key again replaces its figures.
		getDb().insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	private API2TotalsData getTotals(DbTable table, String key) {
		DbTableCachedDailyTotals.Column c = DrarirelTables.CACHED_DAILY_TOTALS.Columns;
		// Limit 1 returns a single row even if several share the key.
		Cursor cursor = getDb().query(table.getName(), null, c.DATE + " = ?", new String[]{key},
				null, null, null, "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			API2TotalsData totals = new API2TotalsData();
			totals.setMax_dose(getString(cursor, c.MAX_DOSE));
			totals.setAverage_dose(getString(cursor, c.AVERAGE_DOSE));
			totals.setMax_dose_rate(getString(cursor, c.MAX_DOSE_RATE));
			totals.setAverage_dose_rate(getString(cursor, c.AVERAGE_DOSE_RATE));
			totals.setReadings(getString(cursor, c.READINGS));
			return totals;
		} finally {
			cursor.close();
		}
	}

	//--- Account dosimeters ---//

	/**
	 * A dosimeter already stored under the same ID is replaced. A null list saves nothing.
	 */
	public void saveAccountDosimeters(List<API2AccountDosimeterItem> items) {
		// A null list does nothing; the whole list is written in one transaction.
		if (items == null) {
			return;
		}
		DbTableAccountDosimeter.Column c = DrarirelTables.ACCOUNT_DOSIMETERS.Columns;
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (API2AccountDosimeterItem item : items) {
				ContentValues values = new ContentValues();
				// ID is the key, so the replace below overwrites the same dosimeter saved earlier.
				values.put(c.ID, item.ID);
				values.put(c.DOSIMETER_ID, item.DosimeterId);
				values.put(c.CRADLE_ID, item.CradleId);
				values.put(c.ACCOUNT_ID, item.AccountId);
				values.put(c.USER_ID, item.UserId);
				values.put(c.MEASURED_INTERVAL, item.MeasureInterval);
				values.put(c.THRESHOLD1, item.Threshold1);
				values.put(c.THRESHOLD2, item.Threshold2);
				values.put(c.API_KEY, item.ApiKey);
				values.put(c.FW_VERSION, item.FwVersion);
				values.put(c.IN_CRADLE, item.InCradle);
				values.put(c.DOSE_RATE, item.DoseRate);
				values.put(c.ALERT_STATUS, item.AlertStatus);
				values.put(c.BATTERY_LEVEL, item.BatteryLevel);
				values.put(c.BATTERY_STATUS, item.BatteryStatus);
				values.put(c.FIFO_DATA, item.FifoData);
				values.put(c.LAST_SEQUENCE_ID, item.LastSequenceId);
				values.put(c.SEND_NOW, item.SendNow);
				values.put(c.NOW_INTERVAL, item.NowInterval);
				values.put(c.CUMULATIVE_DOSE, item.CumulativeDose);
				values.put(c.CUMULATIVE_START_DATE, item.CumulativeStartDate);
				values.put(c.TREND_INDICATOR, item.TrendIndicator);
				values.put(c.LAST_UPDATED, item.LastUpdated);
				// Replace removes the old row and inserts the new one, so every column takes the
				// new value, including nulls.
				db.insertWithOnConflict(DrarirelTables.ACCOUNT_DOSIMETERS.getName(), null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteDosimetersForAccount(String account) {
		// A null account returns early and deletes nothing.
		if (account == null) {
			return;
		}
		DbTableAccountDosimeter.Column c = DrarirelTables.ACCOUNT_DOSIMETERS.Columns;
		getDb().delete(DrarirelTables.ACCOUNT_DOSIMETERS.getName(), c.ACCOUNT_ID + " = ?", new String[]{account});
	}

	public List<AccountDosimeterData> getDosimetersForUser(String userId) {
		// Both lookups share getDosimeters and differ only in the column they filter on.
		return getDosimeters(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.USER_ID, userId);
	}

	public List<AccountDosimeterData> getDosimetersForAccount(String account) {
		return getDosimeters(DrarirelTables.ACCOUNT_DOSIMETERS.Columns.ACCOUNT_ID, account);
	}

	/**
	 * Serial numbers (DosimeterId) of the account's dosimeters; dosimeters without one are left out.
	 */
	public List<String> getPairedDosimeterSerialsForAccount(String account) {
		List<String> serials = new ArrayList<>();
		// Works from the full account list and drops any entry whose DosimeterId is null.
		for (AccountDosimeterData dosimeter : getDosimetersForAccount(account)) {
			if (dosimeter.DosimeterId != null) {
				serials.add(dosimeter.DosimeterId);
			}
		}
		return serials;
	}

	private List<AccountDosimeterData> getDosimeters(String column, String value) {
		DbTableAccountDosimeter.Column c = DrarirelTables.ACCOUNT_DOSIMETERS.Columns;
		List<AccountDosimeterData> dosimeters = new ArrayList<>();
		// A null filter value yields an empty list without running a query.
		if (value == null) {
			return dosimeters;
		}
		// The column name is put into the SQL text and only the value is bound, so column must be
		// one of the table's own columns.
		Cursor cursor = getDb().query(DrarirelTables.ACCOUNT_DOSIMETERS.getName(), null,
				column + " = ?", new String[]{value}, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				AccountDosimeterData d = new AccountDosimeterData();
				d.ID = getString(cursor, c.ID);
				d.DosimeterId = getString(cursor, c.DOSIMETER_ID);
				d.CradleId = getString(cursor, c.CRADLE_ID);
				d.AccountId = getString(cursor, c.ACCOUNT_ID);
				d.UserId = getString(cursor, c.USER_ID);
				d.MeasureInterval = getString(cursor, c.MEASURED_INTERVAL);
				d.Threshold1 = getString(cursor, c.THRESHOLD1);
				d.Threshold2 = getString(cursor, c.THRESHOLD2);
				d.ApiKey = getString(cursor, c.API_KEY);
				d.FwVersion = getString(cursor, c.FW_VERSION);
				d.InCradle = getString(cursor, c.IN_CRADLE);
				d.DoseRate = getString(cursor, c.DOSE_RATE);
				d.AlertStatus = getString(cursor, c.ALERT_STATUS);
				d.BatteryLevel = getString(cursor, c.BATTERY_LEVEL);
				d.BatteryStatus = getString(cursor, c.BATTERY_STATUS);
				d.FifoData = getString(cursor, c.FIFO_DATA);
				d.LastSequenceId = getString(cursor, c.LAST_SEQUENCE_ID);
				d.SendNow = getString(cursor, c.SEND_NOW);
				d.NowInterval = getString(cursor, c.NOW_INTERVAL);
				d.CumulativeDose = getString(cursor, c.CUMULATIVE_DOSE);
				d.CumulativeStartDate = getString(cursor, c.CUMULATIVE_START_DATE);
				d.TrendIndicator = getString(cursor, c.TREND_INDICATOR);
				d.LastUpdated = getString(cursor, c.LAST_UPDATED);
				dosimeters.add(d);
			}
		} finally {
			cursor.close();
		}
		return dosimeters;
	}

	//--- Seen dosimeters and cradles ---//

	public void saveDeviceInfo(DeviceInfoData deviceInfo) {
		// Dosimeters and cradles share the same helpers and differ only in the table passed.
		saveDeviceInfo(DrarirelTables.DEVICE_INFOS, deviceInfo);
	}

	public void deleteDeviceInfo(DeviceInfoData deviceInfo) {
		deleteDeviceInfo(DrarirelTables.DEVICE_INFOS, deviceInfo);
	}

	public List<DeviceInfoData> getAllCachedDeviceInfo() {
		// A null selection returns every stored row in rowid order.
		return getDeviceInfos(DrarirelTables.DEVICE_INFOS, null, null);
	}

	/**
	 * Null when no dosimeter with the address is stored.
	 */
	public DeviceInfoData getCachedDeviceInfoForAddress(String address) {
		// When several rows match, the lowest rowid comes first and is the one returned.
		List<DeviceInfoData> infos = getDeviceInfos(DrarirelTables.DEVICE_INFOS,
				DrarirelTables.DEVICE_INFOS.Columns.ADDRESS + " = ?", new String[]{address});
		return infos.isEmpty() ? null : infos.get(0);
	}

	public void saveCradleInfo(DeviceInfoData deviceInfo) {
		// Cradles are stored like dosimeters, in their own table.
		saveDeviceInfo(DrarirelTables.CRADLES, deviceInfo);
	}

	public void deleteCradleInfo(DeviceInfoData deviceInfo) {
		deleteDeviceInfo(DrarirelTables.CRADLES, deviceInfo);
	}

	public List<DeviceInfoData> getAllCachedCradleInfo() {
		return getDeviceInfos(DrarirelTables.CRADLES, null, null);
	}

	/**
	 * One row per address; saving an address again replaces its row.
	 */
	private void saveDeviceInfo(DbTable table, DeviceInfoData deviceInfo) {
		// The device_info and cradles tables use the same column names.
		DbTableDeviceInfo.Column c = DrarirelTables.DEVICE_INFOS.Columns;
		ContentValues values = new ContentValues();
		values.put(c.ADDRESS, deviceInfo.getAddress());
		values.put(c.NAME, deviceInfo.getDeviceName());
		values.put(c.SERIAL_NUMBER, deviceInfo.getSerialNumber());
		values.put(c.FIRMWARE_REVISION, deviceInfo.getFirmwareRevision());
		values.put(c.MANUFACTURER_NAME, deviceInfo.getManufacturerName());
		values.put(c.CONNECTION_STATE, deviceInfo.getConnectionState());
		values.put(c.DATE, deviceInfo.getDate());
		// Saving an address again replaces the row under that address.
		getDb().insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void deleteDeviceInfo(DbTable table, DeviceInfoData deviceInfo) {
		DbTableDeviceInfo.Column c = DrarirelTables.DEVICE_INFOS.Columns;
		// Matched by address only; the other fields of deviceInfo are not used.
		getDb().delete(table.getName(), c.ADDRESS + " = ?", new String[]{deviceInfo.getAddress()});
	}

	private List<DeviceInfoData> getDeviceInfos(DbTable table, String selection, String[] selectionArgs) {
		DbTableDeviceInfo.Column c = DrarirelTables.DEVICE_INFOS.Columns;
		List<DeviceInfoData> infos = new ArrayList<>();
		// Rows come out in rowid order, the order they were last inserted or replaced.
		Cursor cursor = getDb().query(table.getName(), null, selection, selectionArgs, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				DeviceInfoData info = new DeviceInfoData();
				info.setAddress(getString(cursor, c.ADDRESS));
				info.setDeviceName(getString(cursor, c.NAME));
				info.setSerialNumber(getString(cursor, c.SERIAL_NUMBER));
				info.setFirmwareRevision(getString(cursor, c.FIRMWARE_REVISION));
				info.setManufacturerName(getString(cursor, c.MANUFACTURER_NAME));
				int stateIndex = cursor.getColumnIndexOrThrow(c.CONNECTION_STATE);
				// A null connection state is skipped, so the object keeps its own default instead
				// of getting 0.
				if (!cursor.isNull(stateIndex)) {
					info.setConnectionState(cursor.getInt(stateIndex));
				}
				info.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(c.DATE)));
				infos.add(info);
			}
		} finally {
			cursor.close();
		}
		return infos;
	}

	//--- Dosimeter connection logs ---//

	/**
	 * Logs a connection to the dosimeter at the phone's current location (AppData).
	 */
	public void saveDosimeterConnectionLog(String address, Long date) {
		DbTableDosimeterConnectionLogs.Column c = DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns;
		// A current location must be set in AppData, as its fields are read without a null check.
		UserLocation location = AppData.getInstance().getCurrenLocation();
		ContentValues values = new ContentValues();
		values.put(c.MAC_ADDRESS, address);
		// Coordinates are stored as Double.toString text.
		values.put(c.LATITUDE, Double.toString(location.getLatitude()));
		values.put(c.LONGITUDE, Double.toString(location.getLongitude()));
		values.put(c.LOCATION_NAME, location.getLocationName());
		values.put(c.DATE, date);
		getDb().insert(DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName(), null, values);
	}

	/**
	 * The logged connection to the dosimeter closest in time to date, before or after it. Null
	 * when none is logged.
	 */
	public DosimeterConnectionLogData getNearestConnectionLog(String address, long date) {
		DbTableDosimeterConnectionLogs.Column c = DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns;
		// Picks the smallest time gap. Example: logs at 1000 and 5000 with date 3500 give gaps
		// 2500 and 1500, so the log at 5000 is returned.
		Cursor cursor = getDb().rawQuery("SELECT * FROM " + DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName()
						+ " WHERE " + c.MAC_ADDRESS + " = ?"
						+ " ORDER BY ABS(" + c.DATE + " - ?) LIMIT 1",
				new String[]{address, Long.toString(date)});
		try {
			// No log for the address returns null.
			if (!cursor.moveToFirst()) {
				return null;
			}
			DosimeterConnectionLogData log = new DosimeterConnectionLogData();
			log.setLatitude(getString(cursor, c.LATITUDE));
			log.setLongitude(getString(cursor, c.LONGITUDE));
			log.setLocation_name(getString(cursor, c.LOCATION_NAME));
			log.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(c.DATE)));
			return log;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Removes connection logs and app logs older than the retention period before now.
	 */
	public void clearOldLogs(Long now) {
		// Example: now 1,000,000,000 ms gives a cutoff of 395,200,000 ms; connection logs older
		// than that are deleted, and app logs are compared at 395,200 seconds.
		long cutoff = now - LOG_RETENTION_MILLIS;
		SQLiteDatabase db = getDb();
		// Connection log dates are milliseconds, so they are compared with the cutoff directly.
		db.delete(DrarirelTables.DOSIMETER_CONNECTION_LOGS.getName(),
				DrarirelTables.DOSIMETER_CONNECTION_LOGS.Columns.DATE + " < ?",
				new String[]{Long.toString(cutoff)});
		// App log dates are UTC text stamps (CURRENT_TIMESTAMP), so the cutoff is converted alike.
		db.delete(DrarirelTables.LOGS.getName(),
				DrarirelTables.LOGS.Columns.DATE + " < datetime(?, 'unixepoch')",
				new String[]{Long.toString(cutoff / 1000L)});
	}

	//--- Time zones ---//

	public void saveTimezoneData(List<TimezoneData> timezones) {
		// A null list does nothing; the others are written in one transaction.
		if (timezones == null) {
			return;
		}
		DbTableTimezones.Column c = DrarirelTables.TIMEZONES.Columns;
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (TimezoneData timezone : timezones) {
				ContentValues values = new ContentValues();
				// Id is the key, so a time zone saved again replaces the earlier row.
				values.put(c.ID, timezone.Id);
				values.put(c.NAME, timezone.Name);
				values.put(c.PREFIX, timezone.Prefix);
				values.put(c.OFFSET, timezone.Offset);
				values.put(c.PHP_TIMEZONE_VALUE, timezone.PHPTimezoneValue);
				values.put(c.SORT, timezone.Sort);
				db.insertWithOnConflict(DrarirelTables.TIMEZONES.getName(), null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearCachedTimezoneData() {
		// Deletes every stored time zone.
		getDb().delete(DrarirelTables.TIMEZONES.getName(), null, null);
	}

	/**
	 * The time zone with the given id (the user's Timezone value), or null.
	 */
	public TimezoneData getCachedTimezoneData(String id) {
		// A null id returns null without a query.
		if (id == null) {
			return null;
		}
		List<TimezoneData> timezones = getTimezones(DrarirelTables.TIMEZONES.Columns.ID + " = ?", new String[]{id});
		return timezones.isEmpty() ? null : timezones.get(0);
	}

	/**
	 * Time zones whose name contains filter, ignoring case, in sort order. A null or empty filter
	 * returns them all.
	 */
	public List<TimezoneData> getCachedTimezoneDataWithFilter(String filter) {
		// Null and empty filters share one branch, which returns the full list.
		if (filter == null || filter.length() == 0) {
			return getTimezones(null, null);
		}
		// LIKE ignores case for ASCII letters only, and a % or _ inside the filter acts as a
		// wildcard.
		return getTimezones(DrarirelTables.TIMEZONES.Columns.NAME + " LIKE ?", new String[]{"%" + filter + "%"});
	}

	private List<TimezoneData> getTimezones(String selection, String[] selectionArgs) {
		DbTableTimezones.Column c = DrarirelTables.TIMEZONES.Columns;
		List<TimezoneData> timezones = new ArrayList<>();
		// Ordered by SORT, with ID breaking ties; SQLite sorts null SORT values first.
		Cursor cursor = getDb().query(DrarirelTables.TIMEZONES.getName(), null, selection, selectionArgs,
				null, null, c.SORT + ", " + c.ID);
		try {
			while (cursor.moveToNext()) {
				TimezoneData timezone = new TimezoneData();
				timezone.Id = cursor.getLong(cursor.getColumnIndexOrThrow(c.ID));
				timezone.Name = getString(cursor, c.NAME);
				timezone.Prefix = getString(cursor, c.PREFIX);
				int offsetIndex = cursor.getColumnIndexOrThrow(c.OFFSET);
				// The isNull check keeps a missing offset as null rather than 0.
				timezone.Offset = cursor.isNull(offsetIndex) ? null : cursor.getFloat(offsetIndex);
				timezone.PHPTimezoneValue = getString(cursor, c.PHP_TIMEZONE_VALUE);
				int sortIndex = cursor.getColumnIndexOrThrow(c.SORT);
				timezone.Sort = cursor.isNull(sortIndex) ? null : cursor.getLong(sortIndex);
				timezones.add(timezone);
			}
		} finally {
			cursor.close();
		}
		return timezones;
	}

	//--- Reverse geocoding results ---//

	/**
	 * Stores the place name found for the coordinates; the same coordinates again replace it.
	 */
	public void saveGeoLookup(String latitude, String longitude, String locationName) {
		DbTableGeoLookup.Column c = DrarirelTables.GEO_LOOKUP.Columns;
		ContentValues values = new ContentValues();
		values.put(c.LATITUDE, latitude);
		values.put(c.LONGITUDE, longitude);
		values.put(c.LOCATION_NAME, locationName);
		// Replace keeps one stored name per coordinate key; a new lookup for the same point
		// overwrites it.
		getDb().insertWithOnConflict(DrarirelTables.GEO_LOOKUP.getName(), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Name of the stored place nearest to the coordinates within a box distance meters wide around
	 * them, or defaultName when none lies inside.
	 */
	public String getNearestLocation(String latitude, String longitude, double distance, String defaultName) {
		DbTableGeoLookup.Column c = DrarirelTables.GEO_LOOKUP.Columns;
		// The box from GeoUtils bounds the query, so only rows near the point are scanned.
		BoundingArea area = GeoUtils.getBoundingArea(latitude, longitude, distance);
		// Non-numeric coordinate text throws NumberFormatException here.
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		String name = defaultName;
		Cursor cursor = getDb().query(DrarirelTables.GEO_LOOKUP.getName(), null,
				c.LATITUDE + " >= ? AND " + c.LATITUDE + " <= ? AND "
						+ c.LONGITUDE + " >= ? AND " + c.LONGITUDE + " <= ?",
				new String[]{Double.toString(area.south), Double.toString(area.north),
						Double.toString(area.west), Double.toString(area.east)},
				null, null, null);
		try {
			// Starts at the largest double so the first row inside the box always wins the first
			// comparison.
			double nearest = Double.MAX_VALUE;
			while (cursor.moveToNext()) {
				double dLat = cursor.getDouble(cursor.getColumnIndexOrThrow(c.LATITUDE)) - lat;
				double dLon = cursor.getDouble(cursor.getColumnIndexOrThrow(c.LONGITUDE)) - lon;
				// The squared distance is measured in degrees, not meters, and serves only for
				// ranking. Example: from (10, 20), a row at (10.001, 20) gives 1e-6 and one at
				// (10, 20.002) gives 4e-6, so the first is nearer.
				double d = dLat * dLat + dLon * dLon;
				// The strict < keeps the earlier row on equal distances; a nearest row with a null
				// name returns null, not defaultName.
				if (d < nearest) {
					nearest = d;
					name = getString(cursor, c.LOCATION_NAME);
				}
			}
		} finally {
			cursor.close();
		}
		// With no rows in the box, defaultName comes back unchanged.
		return name;
	}

	//--- Helpers ---//

	/**
	 * Epoch seconds as milliseconds, or null when the text is missing or not a whole number.
	 */
	private static Long toMillis(String seconds) {
		if (seconds == null) {
			return null;
		}
		try {
			// Example: "120" becomes 120000; text such as "1.5" throws and gives null.
			return Long.parseLong(seconds.trim()) * 1000L;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String getString(Cursor cursor, String column) {
		// getColumnIndexOrThrow raises IllegalArgumentException when the column is missing, rather
		// than reading index -1.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
