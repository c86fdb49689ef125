// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry serves: a received message (its data
// as a Bundle); Parcelable, as it travels in an Intent.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class RemoteMessage implements Parcelable {
    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            return new RemoteMessage(source.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) { return new RemoteMessage[size]; }
    };

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle != null ? bundle : new Bundle(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeBundle(bundle); }
}
