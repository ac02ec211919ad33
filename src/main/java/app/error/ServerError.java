/*
 * AppError subclass that adds no fields; it parcels with the "Server" tag and is rebuilt through
 * the shared AppError.CREATOR.
 */
package app.error;

import android.os.Parcelable;

public class ServerError extends AppError {

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<AppError> CREATOR = AppError.CREATOR;

	public ServerError(final int code, final String message, final String detail) {
		super(code, message, detail);
	}

}
