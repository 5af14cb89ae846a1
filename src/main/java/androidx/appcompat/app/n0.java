package androidx.appcompat.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.util.Log;
import android.webkit.ClientCertRequest;

import de.telvito.tislog.mobile.app.ClientCertAliasCallback;
import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.location.LocationPlugin;
import de.telvito.tislog.mobile.location.LocationSnapshot;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The app's posted tasks, by kind: 9 client certificate, 10 after a layout, 20 Location snapshot.
 */
public final class n0 implements Runnable {

    public final Object a;
    public final int b;
    public final Object c;

    public n0(Object owner, int kind, Object arg) {
        this.a = owner;
        this.b = kind;
        this.c = arg;
    }

    @Override
    public void run() {
        switch (b) {
            case 9: {
                // Answer a client certificate request with the stored alias, or let the user choose one
                MobiApp app = (MobiApp) a;
                ClientCertRequest request = (ClientCertRequest) c;
                SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
                String alias = prefs.getString("client-certificate-alias", null);
                if (alias != null) {
                    try {
                        PrivateKey key = KeyChain.getPrivateKey(app, alias);
                        X509Certificate[] chain = KeyChain.getCertificateChain(app, alias);
                        if (key != null && chain != null) {
                            app.privateKey = key;
                            app.certificates = chain;
                            request.proceed(key, chain);
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e("MobiApp", "Failed to load the client certificate " + alias, ex);
                    }
                }
                KeyChain.choosePrivateKeyAlias(app, new ClientCertAliasCallback(app, prefs, new com.getcapacitor.l(app, 7, request)),
                        request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
                break;
            }
            case 10:
                // After a layout: nothing to do
                break;
            case 20: {
                // Only a snapshot that differs from the last one is stored and sent as "state"
                LocationPlugin plugin = (LocationPlugin) ((q0) a).b_2;
                LocationSnapshot snapshot = (LocationSnapshot) c;
                if (!snapshot.equals(plugin.snapshot)) {
                    plugin.snapshot = snapshot;
                    plugin.notifyListeners("state", snapshot.toJsObject());
                }
                break;
            }
        }
    }
}
