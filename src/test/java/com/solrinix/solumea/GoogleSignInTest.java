/*
 * Checks the Google sign-in plugin through the web bridge of a Robolectric MainActivity. A call to
 * signIn with a server client id and a nonce answers with an ID token whose claims name the
 * device's Google account. Missing input or a missing account give error codes instead. Each test
 * gets a fresh activity and web layer from the setup method.
 */
package com.solrinix.solumea;

import static com.solrinix.solumea.WebLayer.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    private WebLayer web;

    @Before
    public void start() {
        // This device has no platform credential service (the host's would never answer), so
        // androidx.credentials turns to the providers that the manifest names: the stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        web = new WebLayer(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void signInResolvesAnIdTokenForTheDevicesGoogleAccount() throws Exception {
        // Registers one account of type com.google, the account that signIn is expected to find.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("ada@example.com", "com.google"));
        JSObject answer = web.call("SolumeaGoogleAuth", "signIn",
                options("serverClientId", "client-1.apps", "nonce", "n-42"));
        assertTrue(answer.toString(), answer.getBool("success"));
        // The token is split on dots. Its second part, decoded as URL-safe Base64, is the JSON
        // claims set checked below: email comes from the account, aud from serverClientId, and
        // nonce is echoed from the options.
        String[] jwt = answer.getJSObject("data").getString("idToken").split("\\.");
        JSObject claims = new JSObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE)));
        assertEquals("ada@example.com", claims.getString("email"));
        assertEquals("client-1.apps", claims.getString("aud"));
        assertEquals("n-42", claims.getString("nonce"));
    }

    @Test
    public void signInRejectsWithoutClientIdOrAccount() {
        // No serverClientId gives INVALID. With one but no account registered, the answer is
        // NO_CREDENTIAL.
        JSObject invalid = web.call("SolumeaGoogleAuth", "signIn", options("nonce", "n"));
        assertFalse(invalid.getBool("success"));
        assertEquals("INVALID", invalid.getJSObject("error").getString("code"));

        JSObject none = web.call("SolumeaGoogleAuth", "signIn", options("serverClientId", "client-1.apps"));
        assertFalse(none.getBool("success"));
        assertEquals("NO_CREDENTIAL", none.getJSObject("error").getString("code"));
    }
}
