/*
 * Exposes reporting operations to the web layer as a Capacitor plugin named "Reporting": on load
 * it makes sure ReportingDispatcher has created the shared ReportStore and keeps a static
 * reference to it. Each plugin method passes its call to AppStatics.run together with a
 * ReportingHandler built from that same call and a distinct integer code, so the plugin holds no
 * per-call logic itself.
 */
package de.telvito.tislog.mobile.reporting;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.audio.ReportingHandler;
import de.telvito.tislog.mobile.util.AppStatics;

@CapacitorPlugin(name = "Reporting")
public class ReportingPlugin extends Plugin {

	/**
	 * Shared store reference, filled by load() from ReportingDispatcher.store; it stays null if the
	 * dispatcher failed to create the store.
	 */
	public static ReportStore instance;

	@Override
	public final void load() {
		// init logs failures instead of throwing, so instance can stay null here and a later call
		// to load() tries again.
		if (instance == null) {
			// init creates the store at most once through a locked null check, so every plugin
			// instance that loads ends up with the same ReportStore.
			ReportingDispatcher.init(getContext());
			instance = ReportingDispatcher.store;
		}
	}

	@PluginMethod
	public void getReportEntries(PluginCall call) {
		// Every method below follows this pattern; only the integer passed to ReportingHandler
		// differs.
		AppStatics.run(call, new ReportingHandler(call, 1));
	}

	@PluginMethod
	public void searchReportEntries(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 11));
	}

	@PluginMethod
	public void deleteReportEntries(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 6));
	}

	@PluginMethod
	public void insertReports(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 4));
	}

	@PluginMethod
	public void deleteStatEntries(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 2));
	}

	@PluginMethod
	public void getStatEntries(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 8));
	}

	@PluginMethod
	public void insertStats(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 9));
	}

	@PluginMethod
	public void getSize(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 3));
	}

	@PluginMethod
	public void getLibVersion(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 7));
	}

	@PluginMethod
	public void export(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 10));
	}

	@PluginMethod
	public void configure(PluginCall call) {
		AppStatics.run(call, new ReportingHandler(call, 5));
	}
}
