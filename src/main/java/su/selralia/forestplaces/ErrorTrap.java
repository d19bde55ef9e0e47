/*
 * Reports errors to the user as long Toasts; the overloads that take a Throwable also log its full
 * stack trace through Timber.
 */
package su.selralia.forestplaces;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import timber.log.Timber;

public class ErrorTrap {

    public static void showErrorMsg(Context context, Throwable e) {
        Timber.e(Log.getStackTraceString(e));
        String errText = e.getLocalizedMessage();
        Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
    }

    public static void showErrorMsg(Context context, String errText) {
        Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
    }

    /**
     * A null errText falls back to the throwable's localized message; otherwise the given text is
     * shown, and the stack trace is logged in both cases.
     */
    public static void showErrorMsg(Context context, Throwable e, String errText) {
        Timber.e(Log.getStackTraceString(e));
        if (errText == null) {
            errText = e.getLocalizedMessage();
            Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
        }
    }
}
