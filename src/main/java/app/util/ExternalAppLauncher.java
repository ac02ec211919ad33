package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import edu.mbl.m.R;

import java.util.ArrayList;
import java.util.List;

/** Utility methods for launching external apps. */
public class ExternalAppLauncher {

    public static final String TAG = "m";

    /**
     * Launches an external app using a URL action (tel:, mailto:, etc.). Returns false if the
     * action could not be performed or no app could be launched.
     */
    public static boolean launchUri(Context context, String uri) {

        // The string is first tried as a package name. If that package has a launch intent, it is
        // started as is.
        PackageManager packageManager = context.getPackageManager();

        Intent appLaunchIntent = packageManager.getLaunchIntentForPackage(uri);

        if (appLaunchIntent != null) {
            context.startActivity(appLaunchIntent);
            return true;
        }

        Intent intent;

        try {
            // intent: URIs are reduced to browsable, implicit intents by clearing the component
            // and selector, so resolution goes through normal intent matching. Any parse failure
            // falls back to a plain ACTION_VIEW of the string.
            intent = Intent.parseUri(uri, 0);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }

        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);

        // Returns false when no activity matches at all.
        if (apps.size() <= 0) {
            return false;
        }

        // If there's no default behavior, create the equivalent of the "Choose an App" dialog
        // Only apps that can handle this intent can be added
        if ((packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) == null &&
                (intent.resolveActivity(packageManager)) == null) {
            // With no default handler, the first matching activity is the EXTRA_INTENT of an
            // ACTION_CHOOSER and the others are offered as its initial intents.
            List<Intent> planned = new ArrayList<Intent>();
            for (ResolveInfo app : apps) {
                String packageName = app.activityInfo.packageName;
                Intent targetIntent = new Intent(intent);
                targetIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                targetIntent.setPackage(packageName);
                planned.add(targetIntent);
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, planned.remove(0));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    planned.toArray(new Parcelable[planned.size()]));
            context.startActivity(chooserIntent);
            return true;

        } else {
            // Reached when either resolution succeeds, but resolveAndStart needs the
            // MATCH_DEFAULT_ONLY one to be non-null.
            resolveAndStart(context, intent, packageManager);
            return true;
        }
    }

    /**
     * Launches an external app using a URL action (tel:, mailto:, etc.).
     */
    public static void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager packageManager = context.getPackageManager();

        // An unresolvable URI only shows a toast; nothing is thrown.
        if (intent.resolveActivity(packageManager) != null) {
            resolveAndStart(context, intent, packageManager);
        } else {
            DialogUtils.showToast(context.getString(R.string.unsupported_scheme_error_description), Toast.LENGTH_SHORT);
        }
    }

    public static void openWithChooser(Context context, Uri uri) {
        CharSequence title = context.getResources().getString(R.string.dialog_choose_application);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Intent chooserIntent = Intent.createChooser(intent, title);
        uri.getPath();
        context.startActivity(chooserIntent);
    }

    /**
     * Pins the intent to the default handler. Throws NullPointerException when no default activity
     * resolves, so callers must check first.
     */
    public static void resolveAndStart(Context context, Intent intent, PackageManager packageManager) {
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        intent.setPackage(info.resolvePackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
