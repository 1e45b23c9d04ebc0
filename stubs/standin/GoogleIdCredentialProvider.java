// Stand-in for Google's credential provider (Play services), a sign-in service that is not rebuilt
// here. The real androidx.credentials library finds it, as it finds such providers when the
// platform's credential service is absent, through the androidx.credentials.CREDENTIAL_PROVIDER_KEY
// meta-data of a service in the manifest.
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Answers a GetGoogleIdOption with a GoogleIdTokenCredential for the first Google account in the
 * device's AccountManager: an unsigned JWT naming that account, with the serverClientId as audience
 * and the nonce when one is given. With no such account it fails with NoCredentialException.
 */
public final class GoogleIdCredentialProvider implements CredentialProvider {

    /** The manifest service that carries the provider's meta-data; it is never started. */
    public static final class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) { return null; }
    }

    public GoogleIdCredentialProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption) || accounts.length == 0) continue;
            GetGoogleIdOption google = (GetGoogleIdOption) option;
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(accounts[0].name)
                    .setIdToken(idToken(accounts[0].name, google.getServerClientId(), google.getNonce()))
                    .build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google account on this device")));
    }

    private static String idToken(String account, String audience, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("sub", account);
        claims.put("email", account);
        claims.put("aud", audience);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (nonce != null && !nonce.isEmpty()) claims.put("nonce", nonce);
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(new JSONObject(claims).toString()) + ".";
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("sign-in only")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
