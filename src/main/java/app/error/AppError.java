/*
 * Parcelable base for application errors that hold a numeric code, a message and a detail, plus
 * static helpers that report errors to the user. Parceling writes a type tag and then code,
 * message and detail. The shared CREATOR reads the tag to rebuild the matching subclass, and
 * ClientError, JsonError, LocationError and ServerError all reuse it. showError chooses between a
 * generic dialog, a network alert and a toast based on connectivity and activity type.
 * handleConnectivity and handleNetworkError route through it or broadcast a connectivity intent.
 */
package app.error;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import edu.mbl.m.R;

import app.fragment.ModuleNavigator;
import app.ui.tasks.NetworkAlertActivity;
import app.util.DialogUtils;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Base class to represent a recoverable error in this application
 */
public abstract class AppError implements Parcelable {
	public final static String TAG = AppError.class.getSimpleName();

	public final int code;
	/**
	 * The "" defaults are replaced by the constructor arguments, which may be null; getDetail maps
	 * a null detail to "", and toString skips null parts.
	 */
	public String message = ""; 
	public String detail = "";
	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<AppError> CREATOR = new Parcelable.Creator<AppError>() {

        @Override
        public AppError createFromParcel(final Parcel source) {
            // read order must match write in writeToParcel
            final String type = source.readString();
            final int code = source.readInt();
            final String message = source.readString();
            final String detail = source.readString();

            // The leading type tag picks the subclass: "Server" gives ServerError, "Native" gives
            // JsonError, "Client" ClientError, "Location" LocationError, and any other tag yields null.
            if (type.equals("Server")) {
                return new ServerError(code, message, detail);
            } else if (type.equals("Native")) {
                return new JsonError(code, message, detail);
            } else if (type.equals("Client")) {
                return new ClientError(code, message, detail);
            } else if (type.equals("Location")) {
                return new LocationError(code, message, detail);
            } else {
            	return null;
            }
        }

        @Override
        public AppError[] newArray(final int size) {
            return new AppError[size];
        }
    };
	
	public AppError(final int code, final String message, final String detail) {
		this.code = code;
		this.message = message;
		this.detail = detail;
	}
	
	public static void showError(final AppCompatActivity activity) {
		// show error
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Checked again because the activity may start finishing between posting this
				// runnable and running it.
				if (activity.isFinishing()) {
					return;
				}
				
				if(activity instanceof ModuleActivity) {
					((ModuleActivity)activity).setLoadingIndicator(false);
				}
				// Online gives a generic error dialog. Offline, a ModuleActivity shows a network
				// alert if a fragment is already displayed, otherwise the launch-time network
				// error; any other activity gets a long toast.
				if (KurogoApplication.isNetworkConnected(activity)) {
					DialogUtils.showMessage(activity, activity.getString(R.string.generic_error_page_title),
							activity.getString(R.string.generic_error_description));
				} else {
				
					if (activity instanceof ModuleActivity) {
						if (((ModuleActivity)activity).getCurrentFragment() != null) {
							NetworkAlertActivity.showNetworkAlert();
							Log.e(TAG, "network error");
						} else {
							NetworkAlertActivity.networkErrorAtLaunch((ModuleActivity)activity);
							Log.e(TAG, "network error, site start, show dialog");
						}
						
					} else {
						Log.e(TAG, "generic error, activity is not main");
						Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
					}
				}
		
			}
		});
		
	}

	/**
	 * Acts only when the context is a NetworkAlertActivity. When offline, it sends a
	 * CONNECTIVITY_ACTION intent through LocalBroadcastManager; when online, it shows the error.
	 */
	public static void handleConnectivity(final Context context) {
		if (context != null && context instanceof NetworkAlertActivity) {
			if (!KurogoApplication.isNetworkConnected(context)) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			} else {
				AppError.showError((NetworkAlertActivity) context);
			}
		}
	}
	
	/**
	 * Does nothing for a null context or while the app is in the background. A
	 * NetworkAlertActivity gets the same handling as in handleConnectivity, and a ModuleActivity
	 * navigates home on the UI thread.
	 */
	public static void handleNetworkError(final Context context) {
		if (context == null || !KurogoApplication.isInForeground()) {
			return;
		}
		if (context instanceof NetworkAlertActivity) {
			if (!KurogoApplication.isNetworkConnected(context)) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			} else {
				AppError.showError((NetworkAlertActivity) context);
			}
		}
		if (context instanceof ModuleActivity) {
			((ModuleActivity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ModuleNavigator.goHome((ModuleActivity)context);
				}
			});
		}
	}

	public String getDetail() {
		return detail == null ? "" : detail;
	}
	
	@Override
	public String toString() {
		// Example: code 500, message "Bad", detail "x" gives "Error (500): Bad - x"; a null
		// message drops ": Bad", and a null detail drops " - x".
		final StringBuilder sb = new StringBuilder();
		sb.append("Error (");
		sb.append(code);
		sb.append(")");
		if (message != null) {
			sb.append(": ");
			sb.append(message);
		}
		if (detail != null) {
			sb.append(" - ");
			sb.append(detail);
		}
		return sb.toString();
	}

	/*
	 * Parcelable method
	 */
	@Override
	public int describeContents() {
	    return 0;
	}

	/*
	 * Parcelable method: writes the fields in the same
	 * order as CREATOR.createFromParcel
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Each tag string must match the one CREATOR tests for that subclass; for example,
		// ServerError writes "Server", and CREATOR turns it back into a ServerError.
		if (this instanceof ServerError) {
			dest.writeString("Server");
		} else if (this instanceof JsonError) {
			dest.writeString("Native");
		} else if (this instanceof ClientError) {
			dest.writeString("Client");
		} else if (this instanceof LocationError) {
			dest.writeString("Location");
		} 
	    // Code, message and detail follow the tag in the same order that createFromParcel reads
	    // them.
	    dest.writeInt(code);
	    dest.writeString(message);
	    dest.writeString(detail);
	}
}
