/*
 * AppError subclass for location failures; it parcels with the "Location" tag, is rebuilt through
 * the shared AppError.CREATOR, and offers a factory that maps location codes to resource strings.
 */
package app.error;

import android.os.Parcelable;

import edu.mbl.m.R;

import welbemex.kurogo.application.KurogoApplication;

public class LocationError extends AppError {

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<AppError> CREATOR = AppError.CREATOR;

	public LocationError(final int code, final String message, final String detail) {
		super(code, message, detail);
	}

	/**
	 * Creates a LocationError from a location error code
	 * @param code location error code (253 timeout, 254 disabled)
	 * @return new LocationError instance
	 */
	public static LocationError fromLocationCode(final int code, final String locationType) {
		String message = "";
		String detail = "";
		// Code 253 sets both message and detail from timeout strings, and 254 sets only the
		// disabled message, leaving detail empty. Any other code, such as 255, yields both empty,
		// and locationType is never read.
		switch (code) {
			case 253:
				detail = KurogoApplication.appContext.getResources().getString(R.string.error_location_timeout_detail);
				message = KurogoApplication.appContext.getResources().getString(R.string.error_location_timeout);
				break;
			case 254:
				message = KurogoApplication.appContext.getResources().getString(R.string.error_location_disabled);
				break;
			default:
				break;
		}
		return new LocationError(code, message, detail);
	}
	
}
