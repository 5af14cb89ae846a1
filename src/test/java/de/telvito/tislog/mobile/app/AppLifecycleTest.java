/*
 * Tests the start-up work the application does and the activity's lifecycle under Robolectric. For
 * the application this covers reports, the crash handler, the ANR thread, the shutdown receiver
 * and cache cleanup. For the activity it covers a second instance, deep links, the quit broadcast,
 * the startup service, client certificate requests, lifecycle events to plugins, and restoring a
 * pending activity-result call. Most tests start the activity through TestApp and check the
 * outcome through Robolectric shadows or TestApp.reportTexts. Paths that end the app run inside
 * ExitTrap.run, whose returned status is compared to 0.
 */
package de.telvito.tislog.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ClientCertRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.ExitTrap;
import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.util.PluginCallback;
import de.telvito.tislog.mobile.util.AppStatics;
import de.telvito.tislog.mobile.util.AppReceiver;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    /**
     * Application resolves to this package's own class, not the android.app one, so Robolectric's
     * application is cast to it.
     */
    private final Application application = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void applicationStartSetsUpReportingCrashHandlerAnrDetectorAndShutdownReceiver() {
        // The application's onCreate already ran when Robolectric created it, so the report exists
        // before the test does anything.
        assertTrue(TestApp.reportTexts().contains("Application created"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        assertTrue(AppStatics.anrThread.isAlive());
        boolean shutdownReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            // The |= makes any one matching registration enough.
            shutdownReceiver |= wrapper.broadcastReceiver instanceof AppReceiver
                    && wrapper.intentFilter.hasAction("android.intent.action.ACTION_SHUTDOWN");
        }
        assertTrue(shutdownReceiver);
    }

    @Test
    public void startupCleansCacheEntriesOlderThan14DaysAndStartsOverALargeLogcatFile() throws Exception {
        File cache = application.getExternalCacheDir();
        File old = new File(cache, "old.txt");
        File recent = new File(cache, "recent.txt");
        File logcat = new File(cache, "logcat.txt");
        // The empty "write-logcat" file sits beside the other files, so the start-up also handles
        // the logcat file sized below.
        assertTrue(old.createNewFile() && recent.createNewFile() && new File(cache, "write-logcat").createNewFile());
        try (RandomAccessFile file = new RandomAccessFile(logcat, "rw")) {
            // 51 MiB, just above the 50 MiB bound checked at the end.
            file.setLength(51L * 1024 * 1024);
        }
        long day = 24L * 60 * 60 * 1000;
        // 15 and 13 days lie on either side of the 14-day limit the test name gives.
        old.setLastModified(System.currentTimeMillis() - 15 * day);
        recent.setLastModified(System.currentTimeMillis() - 13 * day);

        // onCreate is called a second time by hand, so the cleanup runs on the files just made.
        application.onCreate();

        assertFalse(old.exists());
        assertTrue(recent.exists());
        // No logcat on this host: the writer fails after the oversized file is removed
        assertTrue(!logcat.exists() || logcat.length() < 50L * 1024 * 1024);
    }

    @Test
    public void anrDetectorReportsAMainThreadThatMissesItsTick() throws Exception {
        // The main looper runs only when the test lets it, so the detector's tick goes unanswered; a check
        // comes every five seconds, the first may still see a tick answered before this test
        int before = Collections.frequency(TestApp.reportTexts(), "Application not responding");
        // 11 seconds covers two five-second checks plus a second of margin, so even if the first
        // check sees an answered tick, the second must report.
        long end = System.currentTimeMillis() + 11000;
        while (Collections.frequency(TestApp.reportTexts(), "Application not responding") == before && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // Exactly one more report: the detector reports the missed tick once in this window.
        assertEquals(before + 1, Collections.frequency(TestApp.reportTexts(), "Application not responding"));
    }

    @Test
    public void crashHandlerReportsTheUncaughtException() {
        Thread worker = new Thread("worker");
        // The handler is called directly; no thread dies. The report joins the thread name and the
        // exception message.
        new CrashReportHandler(application).uncaughtException(worker, new IllegalStateException("broken"));
        assertTrue(TestApp.reportTexts().contains("Uncaught exception on thread worker: broken"));
    }

    @Test
    public void secondActivityFinishesTheFirst() {
        // Only the first instance is kept; the second start is what must finish it.
        TestApp first = TestApp.start();
        TestApp.start();
        assertTrue(first.activity.isFinishing());
        assertTrue(TestApp.reportTexts().contains("Duplicate activity detected; Finishing it"));
    }

    @Test
    public void deepLinkQueryReplacesThePageQuery() {
        TestApp app = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog://tlme?user=1")));
        CustomWebView webView = (CustomWebView) app.bridge().getWebView();
        assertEquals("https://localhost/?user=1", shadowOf(webView).getLastLoadedUrl());

        // A later intent with the same scheme and host reloads the page with its new query.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog://tlme?user=2")));
        assertEquals("https://localhost/?user=2", shadowOf(webView).getLastLoadedUrl());
        // None of these five intents loads a page: noReload=true, another scheme, another host, no
        // scheme, and a URI without "//". The last loaded URL therefore stays at user=2.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog://tlme?user=3&noReload=true")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://tlme?user=4")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog://other?user=5")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("user=6")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog:user=7")));
        assertEquals("https://localhost/?user=2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOfAnotherHostIsIgnoredAtLaunch() {
        TestApp app = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tislog://other?user=1")));
        assertEquals("https://localhost/", shadowOf(app.bridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void quitBroadcastEndsTheAppAndIsUnregisteredOnDestroy() {
        TestApp app = TestApp.start();
        Integer status = ExitTrap.run(() -> {
            // setPackage limits delivery to the app's own receivers.
            application.sendBroadcast(new Intent("de.telvito.tislog.mobile.action.ACTION_QUIT").setPackage(application.getPackageName()));
            // The receiver runs only when the main looper idles, inside ExitTrap.run, where its
            // exit status is captured.
            ShadowLooper.idleMainLooper();
        });
        assertEquals(Integer.valueOf(0), status);
        assertTrue(app.activity.isFinishing());

        // The reference is kept before destroy, because destroy clears the field.
        AppReceiver receiver = app.activity.quitReceiver;
        app.controller.destroy();
        assertNull(app.activity.quitReceiver);
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            // Compared by identity, since no registration may still hold this receiver.
            assertFalse(wrapper.broadcastReceiver == receiver);
        }
    }

    @Test
    public void startupServiceIsStartedInForegroundAndStoppedOnDestroy() {
        TestApp app = TestApp.start();
        // Starting the activity queued this service start.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(StartupService.class.getName(), started.getComponent().getClassName());

        // The service is built from the same intent and started with flags 0 and start id 1.
        ServiceController<StartupService> service = Robolectric.buildService(StartupService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        app.controller.pause().stop();
        // Stopping the activity starts the service again.
        assertEquals(StartupService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        app.controller.destroy();
        // Destroying the activity stops the service.
        assertEquals(StartupService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    /** A client certificate request that records how it was answered. */
    private static final class CertRequest extends ClientCertRequest {
        PrivateKey key;
        boolean cancelled;

        @Override
        public String[] getKeyTypes() {
            return new String[] {"RSA"};
        }

        @Override
        public Principal[] getPrincipals() {
            return null;
        }

        @Override
        public String getHost() {
            return "localhost";
        }

        @Override
        public int getPort() {
            return 443;
        }

        @Override
        public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
            key = privateKey;
        }

        @Override
        public void ignore() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void clientCertificateRequestUsesTheChosenKeyOrAsksTheUser() throws Exception {
        TestApp app = TestApp.start();
        ClientCertWebViewClient client = (ClientCertWebViewClient) app.bridge().webViewClient;
        CertRequest request = new CertRequest();
        // With no key chosen yet, the client shows the system key chooser; the loop polls for up
        // to five seconds in 20 ms steps.
        client.onReceivedClientCertRequest(app.bridge().getWebView(), request);
        long end = System.currentTimeMillis() + 5000;
        Intent chooser = null;
        while (chooser == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            chooser = shadowOf(app.activity).getNextStartedActivity();
        }
        assertNotNull("the key chooser is shown", chooser);

        // The user chose nothing: the request is cancelled and no alias is kept
        new ClientCertAliasCallback(app.activity, app.activity.getPreferences(0), new PluginCallback(app.activity, 7, request)).alias(null);
        assertTrue(request.cancelled);
        assertNull(app.activity.getPreferences(0).getString("client-certificate-alias", null));

        // A key already chosen answers at once
        app.activity.privateKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        CertRequest second = new CertRequest();
        client.onReceivedClientCertRequest(app.bridge().getWebView(), second);
        assertSame(app.activity.privateKey, second.key);
    }

    @Test
    public void lifecycleReachesThePluginsAndTheBridge() throws Exception {
        TestApp app = TestApp.start();
        Bridge bridge = app.bridge();
        // Listeners are registered, and idled in, before the lifecycle changes so that their
        // events are caught.
        String paused = app.listen("App", "paused");
        String resumed = app.listen("App", "resumed");
        assertTrue(bridge.app.isActive);

        // Pause alone sends one paused event once the loopers idle; isActive is checked only after
        // stop.
        app.controller.pause();
        app.idle();
        assertEquals(1, app.answers(paused).size());
        app.controller.stop();
        assertFalse(bridge.app.isActive);
        // A full restart to resume sends one resumed event and makes the app active again.
        app.controller.restart().start().resume();
        app.idle();
        assertEquals(1, app.answers(resumed).size());
        assertTrue(bridge.app.isActive);
    }

    @Test
    public void callWaitingForAnActivityResultIsSavedAndRestored() throws Exception {
        TestApp app = TestApp.start();
        // The overlay permission opens the settings screen and waits for its result
        app.post("App", "requestPermissions", new JSONObject().put("permissions", new JSONArray().put("overlay")));
        app.idle();
        assertNotNull(app.bridge().pluginCallForLastActivity);

        Bundle state = new Bundle();
        // The saved state names the plugin and method of the waiting call.
        app.controller.saveInstanceState(state);
        assertEquals("App", state.getString("capacitorLastActivityPluginId"));
        assertEquals("requestPermissions", state.getString("capacitorLastActivityPluginMethod"));

        // A new activity built from that state rebuilds the call with its original options.
        MobiApp restored = Robolectric.buildActivity(MobiApp.class).setup(state).get();
        PluginCall call = restored.bridge.pluginCallForLastActivity;
        assertEquals("requestPermissions", call.getMethodName());
        assertEquals("overlay", call.getData().getJSONArray("permissions").getString(0));
    }
}
