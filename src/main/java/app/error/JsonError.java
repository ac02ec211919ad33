package app.error;

import android.os.Parcelable;

import edu.mbl.m.R;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Parceled with the type tag "Native", so a round trip rebuilds a JsonError.
 */
public class JsonError extends AppError {

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<AppError> CREATOR = AppError.CREATOR;

	public JsonError(final int code, final String message, final String detail) {
		super(code, message, detail);
	}

	/**
	 * Creates a generic JsonError from org.json.JSONExceptions
	 * @param e exception to process
	 * @return new JsonError instance
	 */
	public static JsonError fromJsonException(final Exception e) {
		// Every JSON failure gets the fixed code 6938, the localized parse message, and the
		// exception's own message as detail.
		return new JsonError(6938, KurogoApplication.appContext.getResources()
				.getString(R.string.error_json_parse), e.getMessage());
	}

	
}
