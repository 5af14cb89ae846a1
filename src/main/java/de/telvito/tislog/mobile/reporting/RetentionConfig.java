package de.telvito.tislog.mobile.reporting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Information about how long reports and statistics should be kept at most.
 */
public final class RetentionConfig {

	/**
	 * The maximum age of reports, in seconds.
	 */
	public long maxReportTime = 14 * 24 * 60 * 60;

	/**
	 * The maximum age of statistics, in seconds.
	 */
	public long maxStatTime = 14 * 24 * 60 * 60;

	/**
	 * The maximum file size of the database. If the file exceeds this limit, old reports and statistics will be purged.
	 */
	public long maxFileSize = 128 * 1024 * 1024;

	/**
	 * Reads the private "reporting" preferences. Missing keys keep the defaults: 1,209,600 s (14
	 * days) for both ages and 134,217,728 bytes (128 MiB) for the file size.
	 */
	public static RetentionConfig load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("reporting", Context.MODE_PRIVATE);

		RetentionConfig config = new RetentionConfig();
		config.maxReportTime = prefs.getLong("maxReportTime", config.maxReportTime);
		config.maxStatTime = prefs.getLong("maxStatTime", config.maxStatTime);
		config.maxFileSize = prefs.getLong("maxFileSize", config.maxFileSize);

		return config;
	}
}
