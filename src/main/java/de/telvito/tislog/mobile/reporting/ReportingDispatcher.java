package de.telvito.tislog.mobile.reporting;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import de.telvito.tislog.mobile.app.ShutdownTask;
import de.telvito.tislog.mobile.reporting.model.ReportEntry;

public abstract class ReportingDispatcher {

	/**
	 * Volatile so the unlocked null check in init sees a store published by another thread.
	 */
	public static volatile ReportStore store;

	public static final ConcurrentLinkedQueue<ReportEntry[]> queue = new ConcurrentLinkedQueue<>();
	/**
	 * True while a flush task is already scheduled, so repeated enqueues submit only one task.
	 */
	public static volatile boolean flushScheduled = false;

	/**
	 * Failures are logged, not thrown; store then stays null and the next call retries.
	 */
	public static void init(Context context) {
		try {
			if (store == null) {
				synchronized (ReportingDispatcher.class) {
					if (store == null) {
						store = ReportStore.getInstance(context);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Reporting", "init(): Failed to initialize reporting", e);
		}
	}

	/**
	 * Holding the queue lock keeps flushes from running concurrently. The flag is cleared before
	 * draining, so an entry added during the drain schedules a new task instead of waiting unseen.
	 */
	public static void flush() {
		try {
			// The limit is soft: the last array is always added whole, so 999 queued entries plus
			// a 5-entry array gives a batch of 1004.
			int limit = 1000;
			synchronized (queue) {
				synchronized (ReportingDispatcher.class) {
					flushScheduled = false;
				}
				while (true) {
					int count = 0;
					List<ReportEntry[]> batch = new LinkedList<>();
					ReportEntry[] entries;
					// Read out elements of the queue (up to the limit) and store them in a temporary list
					while ((entries = queue.poll()) != null) {
						batch.add(entries);
						count += entries.length;
						if (count >= limit) break;
					}
					// Exit loop when there are no more items in the queue
					if (batch.isEmpty()) {
						break;
					}
					ReportEntry[] toInsert;
					// A single array is inserted as is, with no copy.
					if (batch.size() == 1) {
						toInsert = batch.get(0);
					} else {
						// Move data into one single array
						toInsert = new ReportEntry[count];
						int pos = 0;
						for (ReportEntry[] part : batch) {
							System.arraycopy(part, 0, toInsert, pos, part.length);
							pos += part.length;
						}
					}
					// An exception here ends the whole flush; entries still queued wait for the
					// next scheduled flush.
					store.insertReports(toInsert);
				}
			}
		} catch (Exception e) {
			Log.e("Reporting", "flush(): Failed to flush reports", e);
		}
	}

	public static void log(int level, String tag, String module, String function, String text) {		
		enqueueReport(level, tag, module, function, text, null);
	}
	
	public static void enqueueReport(final int level, String tag, final String module, final String function, final String text, JSObject values) {
		JSONArray tagArray = new JSONArray();
		// The single tag is stored as a one-element JSON array, so "net" becomes ["net"].
		tagArray.put(tag);

		String tagsJson = tagArray.toString();
		String valuesJson = null;
		if (values != null) {
			valuesJson = values.toString();
		}

		ReportEntry entry = new ReportEntry(0,
				System.currentTimeMillis(),
				level,
				tagsJson,
				module,
				function,
				text,
				null,
				valuesJson);

		queue.add(new ReportEntry[]{entry});

		// The check and set happen under the same lock that flush uses to clear the flag, so only
		// one enqueue submits a task.
		synchronized (ReportingDispatcher.class) {
			if (!flushScheduled) {
				flushScheduled = true;
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new ShutdownTask(1));
			}
		}
	}
}
