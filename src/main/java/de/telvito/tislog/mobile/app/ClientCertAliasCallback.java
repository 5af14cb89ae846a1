/*
 * Receives the alias the user picked in the system certificate chooser, loads that alias's private
 * key and certificate chain, stores the alias in preferences, and passes all three to the
 * listener.
 */
package de.telvito.tislog.mobile.app;

import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import de.telvito.tislog.mobile.util.PluginCallback;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class ClientCertAliasCallback implements KeyChainAliasCallback {

    public final MobiApp app;
    public final SharedPreferences prefs;
    public final PluginCallback listener;

    public ClientCertAliasCallback(MobiApp app, SharedPreferences prefs, PluginCallback listener) {
        this.app = app;
        this.prefs = prefs;
        this.listener = listener;
    }

    @Override
    public void alias(String alias) {
        PrivateKey key = null;
        X509Certificate[] chain = null;
        // A null alias means no certificate was chosen; key and chain stay null.
        if (null != alias) {
            try {
                key = KeyChain.getPrivateKey(app, alias);
                chain = KeyChain.getCertificateChain(app, alias);
            } catch (Exception e) {
                Log.e("MobiApp", "An error occurred while getting the client certificate", e);
            }
            // Any exception from KeyChain also ends up here, because key or chain is then still
            // null.
            if (null != key && null != chain) {
                Log.i("MobiApp", "Selected certificate: " + alias);
            }
            else {
                Log.e("MobiApp", "Selected certificate does not exist: " + alias);
                // A missing key or chain is treated exactly like no selection, so the listener
                // never gets a partial result.
                alias = null;
                key = null;
                chain = null;
            }
        }
        else {
            Log.i("MobiApp", "No certificate selected");
        }
        // commit writes synchronously before the listener runs; a null alias removes the stored
        // preference.
        prefs.edit().putString("client-certificate-alias", alias).commit();
        final PrivateKey toCallbackKey = key;
        final X509Certificate[] toCallbackChain = chain;
        listener.certificateChosen(alias, toCallbackKey, toCallbackChain);
    }
}
