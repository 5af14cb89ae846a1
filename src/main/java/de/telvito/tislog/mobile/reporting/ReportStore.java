package de.telvito.tislog.mobile.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

import de.telvito.tislog.mobile.reporting.db.ReportingDbHelper;
import de.telvito.tislog.mobile.reporting.model.ReportEntry;

/**
 * Caches row counts and oldest timestamps so prune() can decide without querying. Synchronized
 * methods serialize database writes on the instance.
 */
public final class ReportStore {

	public ReportStore(Context context, SQLiteDatabase database, RetentionConfig config) {
		this.context = context;
		this.database = database;
		this.config = config;
	}

	public final Context context;
	public final SQLiteDatabase database;
	public RetentionConfig config;

	public static ReportStore instance;

	/**
	 * Sets up the database and creates the ReportStore instance. Only one instance is supported.
	 */
	public static ReportStore getInstance(Context context) {
		if (instance == null) {
			synchronized (ReportStore.class) {
				if (instance == null) {
					// The application context keeps the singleton from holding a shorter-lived
					// context.
					Context appContext = context.getApplicationContext();
					RetentionConfig config = RetentionConfig.load(appContext);
					SQLiteDatabase db = null;
					try {
						db = new ReportingDbHelper(appContext).getWritableDatabase();
						ReportStore store = new ReportStore(appContext, db, config);
						store.refreshCounts();
						instance = store;
					} catch (Throwable e) {
						if (db != null) {
							db.close();
						}
						throw e;
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Checks the time and size limits of the reporting and statistics tables and deletes old entries when a limit is exceeded.
	 */
	public final void prune() {
		long currentTimestamp = System.currentTimeMillis();
		
		//The time limits are given in seconds.

		//How often to perform the time limit check
		int checkInterval = 10 * 60 * 1000; // every 10 minutes
		
		// Config ages are in seconds and timestamps in ms. An age of 1,209,600 s puts the cutoff
		// 1,209,600,000 ms before now. The prune clock advances only when a delete actually runs,
		// and an age of 0 disables the check.
		if (reportCount > 0 && currentTimestamp - lastReportPruneMillis > checkInterval && config.maxReportTime > 0) {
			long reportMax = currentTimestamp - config.maxReportTime * 1000;
			if (oldestReportTime < reportMax) {
				lastReportPruneMillis = currentTimestamp;
				// Divides to seconds because deleteOldReports multiplies by 1000 again; the
				// sub-second part is dropped.
				deleteOldReports(reportMax / 1000, 0);
			}
		}

		if (statCount > 0 && currentTimestamp - lastStatPruneMillis > checkInterval && config.maxStatTime > 0) {
			long statMax = currentTimestamp - config.maxStatTime * 1000;
			if (oldestStatTime < statMax) {
				lastStatPruneMillis = currentTimestamp;
				deleteOldStats(statMax / 1000, 0);
			}
		}

		// Check the file size every 30 minutes.

		if (currentTimestamp - lastSizePruneMillis > 30 * 60 * 1000 && config.maxFileSize > 0) {
			lastSizePruneMillis = currentTimestamp;
			if (getDatabaseSize() > config.maxFileSize) {
				// Over the size limit, the oldest 90% by _id are removed, so 5000 reports lose
				// 4500.
				deleteOldReports(0, reportCount * 9 / 10);
				deleteOldStats(0, statCount * 9 / 10);
			}
		}
	}

	public long lastSizeCheckMillis = 0;
	public long cachedDbSize = 0;

	public int reportCount = 0;
	public int statCount = 0;

	/**
	 * Oldest timestamps are in ms; 0 means the table was empty or no value is known yet.
	 */
	public long oldestReportTime = 0;
	public long oldestStatTime = 0;
	public long lastReportPruneMillis = 0;
	public long lastStatPruneMillis = 0;
	public long lastSizePruneMillis = 0;

	/**
	 * Deletes created reports. One or both of the arguments can be 0, in which case they will be ignored.
	 * 
	 * @param olderThanUnix	Delete all items that were created at or before the passed Unix time.
	 * @param oldestCount	Delete the oldest items up to that count.
	 */
	public final synchronized void deleteOldReports(long olderThanUnix, int oldestCount) {
		String where = null;
		if (olderThanUnix > 0) {
			where = "timestamp <= " + olderThanUnix * 1000;
		}
		String query = "SELECT _id FROM reporting";
		if (where != null) {
			query += " WHERE " + where;
		}
		// Lower _id is treated as older, so LIMIT takes the first inserted rows.
		query += " ORDER BY _id ASC";
		if (oldestCount > 0) {
			query += " LIMIT " + oldestCount;
		}
		where = "_id IN (" + query + ")";
		// The _id IN (subquery) form lets ORDER BY and LIMIT choose the rows to delete.
		database.delete("reporting", where, null);

		// Get new state.

		try (Cursor c = database.rawQuery("SELECT COUNT(*) FROM reporting", null)) {
			reportCount = c.moveToNext() ? c.getInt(0) : 0;
		}

		try (Cursor c = database.rawQuery("SELECT MIN(timestamp) FROM reporting", null)) {
			// MIN over an empty table is NULL, which is stored as 0.
			oldestReportTime = c.moveToNext() ? c.isNull(0) ? 0 : c.getLong(0) : 0;
		}
	}

	/**
	 * Deletes statistics. One or both of the arguments can be 0, in which case they will be ignored.
	 * 
	 * @param olderThanUnix	Delete all items that were created at or before the passed Unix time.
	 * @param oldestCount	Delete the oldest items up to that count.
	 */
	public final synchronized void deleteOldStats(long olderThanUnix, int oldestCount) {
		String where = null;
		if (olderThanUnix > 0) {
			where = "timestamp <= " + olderThanUnix * 1000;
		}
		String query = "SELECT _id FROM statistics";
		if (where != null) {
			query += " WHERE " + where;
		}
		query += " ORDER BY _id ASC";
		if (oldestCount > 0) {
			query += " LIMIT " + oldestCount;
		}
		where = "_id IN (" + query + ")";
		database.delete("statistics", where, null);

		// Get new state.

		try (Cursor c = database.rawQuery("SELECT COUNT(*) FROM statistics", null)) {
			statCount = c.moveToNext() ? c.getInt(0) : 0;
		}

		try (Cursor c = database.rawQuery("SELECT MIN(timestamp) FROM statistics", null)) {
			oldestStatTime = c.moveToNext() ? c.isNull(0) ? 0 : c.getLong(0) : 0;
		}
	}

	/**
	 * Gets the database file's current size in bytes. The check will only be updated every 30 minutes, otherwise it returns a cached value.
	 */
	public final long getDatabaseSize() {
		long currentTimeMillis = System.currentTimeMillis();
		// 5 * 6 * 60 * 1000 = 1,800,000 ms.
		if (currentTimeMillis - lastSizeCheckMillis > 5 * 6 * 60 * 1000) { // 30 minutes
			lastSizeCheckMillis = currentTimeMillis;
			File dbPath = context.getDatabasePath("reporting.db");
			// Only the main database file is measured.
			cachedDbSize = dbPath.length();
		}
		return cachedDbSize;
	}

	/**
	 * Count the current reports and statistics and store them. Used as baseline values for further optimizations. 
	 */
	public final synchronized void refreshCounts() {
		// Get state.

		try (Cursor c = database.rawQuery("SELECT COUNT(*) FROM reporting", null)) {
			reportCount = c.moveToNext() ? c.getInt(0) : 0;
		}

		try (Cursor c = database.rawQuery("SELECT COUNT(*) FROM statistics", null)) {
			statCount = c.moveToNext() ? c.getInt(0) : 0;
		}

		try (Cursor c = database.rawQuery("SELECT MIN(timestamp) FROM reporting", null)) {
			oldestReportTime = c.moveToNext() ? c.isNull(0) ? 0 : c.getLong(0) : 0;
		}

		try (Cursor c = database.rawQuery("SELECT MIN(timestamp) FROM statistics", null)) {
			oldestStatTime = c.moveToNext() ? c.isNull(0) ? 0 : c.getLong(0) : 0;
		}
	}

	//MARK: REPORT

	/**
	 * Insert reports to database
	 */
	public final synchronized int insertReports(ReportEntry[] reports) {
		int insertedCount = 0;
		// All rows of one call are committed together in a single transaction.
		database.beginTransaction();
		try (SQLiteStatement insert = database.compileStatement("INSERT INTO reporting (timestamp,level,tags,module,function,text,error_code,`values`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (ReportEntry report : reports) {
				long timestamp = report.timestamp;
				int level = report.level;
				String tags = report.tags;
				String module = report.module;
				String function = report.function;
				String text = report.text;
				String errorCode = report.errorCode;
				String values = report.values;
				// Size is the sum of the String lengths of the text fields, in chars. Entries
				// above 1,048,576 are skipped and not counted in the return value.
				int size = 0;
				if (tags != null) {
					size = size + tags.length();
				}
				if (module != null) {
					size = size + module.length();
				}
				if (function != null) {
					size = size + function.length();
				}
				if (text != null) {
					size = size + text.length();
				}
				if (errorCode != null) {
					size = size + errorCode.length();
				}
				if (values != null) {
					size = size + values.length();
				}
				int maxSize = 1024 * 1024;
				if (size > maxSize) {
					android.util.Log.e("TISReporting", "Insertion of report entry failed: Report entry is too large; " + size + " Bytes > " + maxSize + " Bytes");
					continue;
				}
				insert.bindLong(1, timestamp);
				insert.bindLong(2, level);
				if (tags != null) {
					insert.bindString(3, tags);
				} else {
					insert.bindNull(3);
				}
				if (module != null) {
					insert.bindString(4, module);
				} else {
					insert.bindNull(4);
				}
				if (function != null) {
					insert.bindString(5, function);
				} else {
					insert.bindNull(5);
				}
				if (text != null) {
					insert.bindString(6, text);
				} else {
					insert.bindNull(6);
				}
				if (errorCode != null) {
					insert.bindString(7, errorCode);
				} else {
					insert.bindNull(7);
				}
				if (values != null) {
					insert.bindString(8, values);
				} else {
					insert.bindNull(8);
				}

				insert.executeInsert();
				insertedCount++;
				reportCount++;
				// A cached value below 1 means unknown, so the first inserted timestamp replaces
				// it.
				if (oldestReportTime < 1 || timestamp < oldestReportTime) {
					oldestReportTime = timestamp;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Runs after commit while still holding the instance lock.
		prune();
		return insertedCount;
	}
}
