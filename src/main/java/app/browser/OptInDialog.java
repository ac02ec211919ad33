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

import java.lang.ref.WeakReference;

import app.auth.LoginCallback;
import app.biometric.BiometricHelper;
import app.biometric.BiometricPromptInfo;
import app.common.CoroutineUtils;
import app.config.AppPrefs;
import app.location.theme.SiteManager;

import edu.mbl.m.R;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

/**
 * Yes/No dialog. Yes sends the payload stored under TAG and loginTokenAPI to the encryption
 * service chosen by API level.
 */
public class OptInDialog extends d.b.c.s implements DialogInterface.OnClickListener {
    public static final String TAG = OptInDialog.class.getSimpleName();

    public static String prefKeyFor(String tenant) {
        return tenant + Uri.parse(SiteManager.homeUrl).getHost();
    }

    public static WeakReference<LoginCallback.LoginListener> callback;

    @Override
    public void G(Bundle savedInstanceState) {
        super.G(savedInstanceState);
        i0(true);
        l0(STYLE_NORMAL, b0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState); /* noop */

        String title = x(R.string.opt_title);
        int bodyResId = R.string.opt_body;
        Context context = k();
        if (context != null) {
            final BiometricHelper helper = new BiometricHelper(context);
            BiometricPromptInfo request = CoroutineUtils.createPromptInfo(context);
            // Biometrics count only on API 23+ when the manager's a() returns 0.
            boolean canAuthenticate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && helper.biometricManager.getValue().a() == 0;
            /* fall back to the device credential when it is allowed
             */
            if (!canAuthenticate && request.allowDeviceCredential && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only a TRUE from isDeviceSecure counts; a null KeyguardManager is treated as not
                // secure.
                KeyguardManager secureMgr = d.j.d.a.c(helper.context, KeyguardManager.class);
                canAuthenticate = f.m.c.j_2.a(secureMgr == null ? null : secureMgr.isDeviceSecure(), Boolean.TRUE);
            }
            // When authentication is possible, the generic wording is replaced with the biometric
            // title and prompt.
            if (canAuthenticate) {
                title = s().getString(R.string.biometric_challenge_authentication_title_format, new Object[]{
                        AppPrefs.getAppName()
                });
                bodyResId = R.string.biometric_challenge_optin_prompt;
            }
        }
        final d.b.c.i_2.a builder = new d.b.c.i_2.a(g());
        /* title */
        builder.a.e = title;
        builder.b(bodyResId);
        /* cancelable */
        builder.a.n = true;
        builder.c(R.string.no, this);
        builder.d(R.string.yes, this);
        /* cancel listener */
        builder.a.o = this;
        return builder.a();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                j0(false, false);
                break;

            case DialogInterface.BUTTON_POSITIVE:
                Bundle savedArgs = j;
                // The service class must match the TAG prefix that LoginFragment clears on the
                // same API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Context context = k();
                    String payload = savedArgs.getString(TAG);
                    String tokenApi = savedArgs.getString("loginTokenAPI");
                    Intent intent = new Intent(k(), EncryptServiceV23.class);
                    intent.putExtra(EncryptServiceV23.TAG, payload);
                    intent.putExtra("loginTokenAPI", tokenApi);
                    context.startService(intent);
                } else {
                    Context context = k();
                    String payload = savedArgs.getString(TAG);
                    String tokenApi = savedArgs.getString("loginTokenAPI");
                    Intent intent = new Intent(k(), EncryptService.class);
                    intent.putExtra(EncryptService.TAG, payload);
                    intent.putExtra("loginTokenAPI", tokenApi);
                    context.startService(intent);
                }

                j0(false, false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!g0) {
            j0(true, true);
        }

        // The listener receives true here whichever choice was made; only returnURL from the
        // arguments is passed along.
        if (callback.get() != null) {
            callback.get().onLoginResult(j.getString("returnURL"), true);
        } else {
            Log.e(TAG, "calling object is null");
        }
    }
}
