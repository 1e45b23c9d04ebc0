package com.solrinix.solumea;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native Google Sign-In via the Android Credential Manager + Google Identity
 * Services: a native account chooser that resolves to an ID token.
 *
 * Contract: the caller passes { serverClientId } and optionally { nonce };
 * on success we hand back { idToken }. The nonce is forwarded if supplied.
 */
@CapacitorPlugin(name = "SolumeaGoogleAuth")
public class GoogleAuthPlugin extends Plugin {

    /**
     * Rejections carry a code: INVALID, CANCELLED, NO_CREDENTIAL or FAILED.
     */
    @PluginMethod
    public void signIn(PluginCall call) {
        String serverClientId = call.getString("serverClientId");
        if (serverClientId == null || serverClientId.isEmpty()) {
            // Rejected before Credential Manager is contacted.
            call.reject("serverClientId is required", "INVALID");
            return;
        }
        // The nonce is optional; an empty string is treated the same as a missing one.
        String nonce = call.getString("nonce");

        GetGoogleIdOption.Builder optionBuilder = new GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                // false = show ALL Google accounts on the device, not just ones
                // previously authorized for this app.
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false);
        if (nonce != null && !nonce.isEmpty()) {
            optionBuilder.setNonce(nonce);
        }

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(optionBuilder.build())
                .build();

        CredentialManager credentialManager = CredentialManager.create(getContext());
        // The activity hosts the chooser UI. The null cancellation signal means the request cannot
        // be cancelled from here. Callbacks run on a new single-thread executor, not the main
        // thread; each callback shuts it down, so its thread ends once the answer is in.
        ExecutorService callbacks = Executors.newSingleThreadExecutor();
        credentialManager.getCredentialAsync(
                getActivity(),
                request,
                null,
                callbacks,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        callbacks.shutdown();
                        Credential credential = response.getCredential();
                        // A Google ID token arrives as a CustomCredential of the Google type; any
                        // other credential rejects with FAILED.
                        if (credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                            GoogleIdTokenCredential googleIdTokenCredential =
                                    GoogleIdTokenCredential.createFrom(credential.getData());
                            String idToken = googleIdTokenCredential.getIdToken();
                            JSObject result = new JSObject();
                            result.put("idToken", idToken);
                            call.resolve(result);
                        } else {
                            call.reject("unexpected credential type: "
                                    + credential.getType(), "FAILED");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        callbacks.shutdown();
                        // CANCELLED means the user dismissed the chooser, NO_CREDENTIAL means no
                        // usable Google account was found, and anything else passes on the
                        // library's message.
                        if (e instanceof GetCredentialCancellationException) {
                            call.reject("user cancelled", "CANCELLED");
                        } else if (e instanceof NoCredentialException) {
                            call.reject("no google credential available", "NO_CREDENTIAL");
                        } else {
                            call.reject(e.getMessage(), "FAILED");
                        }
                    }
                });
    }
}
