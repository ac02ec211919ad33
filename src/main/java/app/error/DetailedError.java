/*
 * AppError subclass that copies the code into errorCode and the message into detailMessage. It
 * parcels only those two values, with no type tag, through its own CREATOR, which rebuilds it with
 * an empty detail. So the original detail does not survive a parcel round trip, and the int is
 * read before the string.
 */
package app.error;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailedError extends AppError {

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<AppError> CREATOR = new Parcelable.Creator<AppError>() {
        @Override
        public AppError createFromParcel(final Parcel in) {
            return new DetailedError(in.readInt(), in.readString(), "");
        }

        @Override
        public AppError[] newArray(final int size) {
            return new AppError[size];
        }
       
    };
	public String detailMessage = ""; 
	public final int errorCode;

	public DetailedError(final int code, final String message, final String detail) {
		super(code, message, detail);
		errorCode = code;
		detailMessage = message;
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
		dest.writeInt(errorCode);
		dest.writeString(detailMessage);
	}

}
