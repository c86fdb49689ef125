/*
 * Carries a numeric status code and an optional message between Android components as a
 * Parcelable. writeToParcel writes the code and then the message. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package se.selmerex.revival;

import android.os.Parcel;
import android.os.Parcelable;

public class RevivalStatus implements Parcelable {
    public static final int REVIVAL_OK = 0;
    public static final int REVIVAL_NOT_RUNNING = 1;
    public static final int REVIVAL_RUNNING = 2;
    public static final int REVIVAL_ONLINE = 4;
    public static final int REVIVAL_BUSY = 8;
    public static final int REVIVAL_IGNORED = 16;

    public static final int REVIVAL_ERROR = 0xff;
    /**
     * Equal to REVIVAL_OK (0), so a status built without a code cannot be told apart from a
     * success.
     */
    public static final int REVIVAL_UNKNOWN = REVIVAL_OK;

    private int status = REVIVAL_UNKNOWN;
    private CharSequence message = null;

    public RevivalStatus(int status, CharSequence message) {
        setStatus(status);
        setMessage(message);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them, int status first and then the
     * message; swapping either side would misread the parcel.
     */
    private RevivalStatus(Parcel in) {
        setStatus(in.readInt());
        setMessage(in.readString());
    }

    public RevivalStatus () {
        this(REVIVAL_OK, null);
    }

    public RevivalStatus (int status) {
        this(status, null);
    }

    /**
     * The message is whatever e.getMessage() returns, which may be null; e itself must be
     * non-null.
     */
    public RevivalStatus (Exception e) {
        this(REVIVAL_ERROR, e.getMessage());
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public CharSequence getMessage() {
        return message;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getStatus());
        out.writeString((String)getMessage());
    }

    public static final Creator<RevivalStatus> CREATOR
            = new Creator<RevivalStatus>() {
        public RevivalStatus createFromParcel(Parcel in) {
            return new RevivalStatus(in);
        }

        public RevivalStatus[] newArray(int size) {
            return new RevivalStatus[size];
        }
    };
}
