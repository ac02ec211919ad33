/*
 * Asks the user a yes/no opt-in question, and switches to the biometric title and text when the
 * device can authenticate with biometrics or, if allowed, with its screen lock. Yes starts the
 * encrypt service for the running API level, passing the payload and token API from the arguments;
 * No and a cancel only close the dialog. Every way of closing ends in onDismiss, which reports the
 * "returnURL" argument to the listener in the static callback, so that reference must be set
 * before the dialog is shown. prefKeyFor builds the preference key that LoginFragment removes
 * after a later successful login.
 */
package app.browser;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import app.auth.LoginCallback;
import app.biometric.BiometricHelper;
import app.biometric.BiometricPromptInfo;
import app.CoroutineUtils;
import app.config.AppPrefs;
import app.location.theme.SiteManager;

import edu.mbl.m.R;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

import kotlin.jvm.internal.Intrinsics;

public class OptInDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = OptInDialog.class.getSimpleName();

    /**
     * Plain concatenation: tenant "a" and a home URL whose host is "h" give "ah"; a null tenant
     * gives "null" followed by the host.
     */
    public static String prefKeyFor(String tenant) {
        return tenant + Uri.parse(SiteManager.homeUrl).getHost();
    }

    /**
     * Held weakly, so the dialog does not keep the listener alive; onDismiss only logs once the
     * listener has been collected.
     */
    public static WeakReference<LoginCallback.LoginListener> callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState); /* noop */

        String title = getString(R.string.opt_title);
        int bodyResId = R.string.opt_body;
        Context context = getContext();
        if (context != null) {
            final BiometricHelper helper = new BiometricHelper(context);
            BiometricPromptInfo request = CoroutineUtils.buildPromptInfo(context);
            // Biometrics count only on API 23+ when the manager's canAuthenticate() returns 0.
            boolean canAuthenticate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && helper.biometricManager.getValue().canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            /* fall back to the device credential when it is allowed
             */
            if (!canAuthenticate && request.allowDeviceCredential && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without biometrics, a secure lock screen counts when the prompt allows the
                // device credential; a missing KeyguardManager counts as not secure, because
                // areEqual(null, TRUE) is false.
                KeyguardManager secureMgr = ContextCompat.getSystemService(helper.context, KeyguardManager.class);
                canAuthenticate = Intrinsics.areEqual(secureMgr == null ? null : secureMgr.isDeviceSecure(), Boolean.TRUE);
            }
            if (canAuthenticate) {
                // The title format is filled with the app name; when authentication is not
                // possible the generic opt strings stay.
                title = getResources().getString(R.string.biometric_challenge_authentication_title_format, new Object[]{
                        AppPrefs.getAppName()
                });
                bodyResId = R.string.biometric_challenge_optin_prompt;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        /* title */
        builder.setTitle(title);
        builder.setMessage(bodyResId);
        /* cancelable */
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.no, this);
        // Both buttons call onClick on this fragment, and a back press or outside tap cancels;
        // every path ends in onDismiss.
        builder.setPositiveButton(R.string.yes, this);
        /* cancel listener */
        builder.setOnCancelListener(this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the two buttons act; any other value falls through to default.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // The arguments must carry the payload under this class's TAG and the token API
                // under "loginTokenAPI".
                Bundle savedArgs = getArguments();
                // The service class and its extra key follow the API level, the same split
                // LoginFragment uses when it removes the stored keys.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Context context = getContext();
                    String payload = savedArgs.getString(TAG);
                    String tokenApi = savedArgs.getString("loginTokenAPI");
                    Intent intent = new Intent(getContext(), EncryptServiceV23.class);
                    intent.putExtra(EncryptServiceV23.TAG, payload);
                    intent.putExtra("loginTokenAPI", tokenApi);
                    context.startService(intent);
                } else {
                    Context context = getContext();
                    String payload = savedArgs.getString(TAG);
                    String tokenApi = savedArgs.getString("loginTokenAPI");
                    Intent intent = new Intent(getContext(), EncryptService.class);
                    intent.putExtra(EncryptService.TAG, payload);
                    intent.putExtra("loginTokenAPI", tokenApi);
                    context.startService(intent);
                }

                // dismiss leads to onDismiss, which reports the return URL after the service has
                // been started.
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (callback.get() != null) {
            // The result is reported as true whichever button was chosen or when the dialog was
            // cancelled.
            callback.get().onLoginResult(getArguments().getString("returnURL"), true);
        } else {
            Log.e(TAG, "calling object is null");
        }
    }
}
