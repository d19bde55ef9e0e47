// Stand-in for the token service of Play services (not on this host): a Robolectric shadow of
// GoogleAuthUtil.getToken, which GoogleAccountCredential calls for the Drive client's access
// token. It hands out the tokens of accounts signed in through GoogleSignInStandIn.
package su.selralia.forestplaces.stubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        return GoogleSignInStandIn.token(accountName, scope);
    }
}
