// Stand-in for the Google Sign-In screen of Play services (not on this host). The app starts the
// sign-in Intent that play-services-auth builds; a run answers it as the screen would after the
// user picked an account (accountPicked) or after a failure (failed), and play-services-auth reads
// that answer in GoogleSignIn.getSignedInAccountFromIntent. A picked account is signed in here, so
// ShadowGoogleAuthUtil issues access tokens for it.
package su.selralia.forestplaces.stubs;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.services.drive.DriveScopes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleSignInStandIn {
    private static final Set<String> sSignedIn = new HashSet<>();

    /** The result data the sign-in screen hands back once the user picked this account. */
    public static Intent accountPicked(String email) {
        sSignedIn.add(email);
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(
                new Account(email, "com.google"), new Scope(DriveScopes.DRIVE_FILE));
        return new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The result data of a sign-in that failed with this status code. */
    public static Intent failed(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    /** An OAuth2 access token for a signed-in account. */
    static String token(String accountName, String scope) throws GoogleAuthException {
        if (!sSignedIn.contains(accountName))
            throw new GoogleAuthException("BadUsername");
        return "stand-in." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes());
    }
}
