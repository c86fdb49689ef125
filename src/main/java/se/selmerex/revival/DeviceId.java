/*
 * Builds the identity sent to the server from two parts: the system Android id, read fresh on each
 * get, and a random id stored in a private preferences file. The first get creates and stores the
 * random id, later gets return it, and clear removes it so the next get creates a new one. toXml
 * renders both as a uid element.
 */
package se.selmerex.revival;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

import se.selmerex.util.Xml;

/**
 * The identity the device presents to the server: the Android id and an immutable id
 * generated once and kept until the device is un-enrolled.
 */
public class DeviceId {
    private static final int ID_TYPE_ANDROIDID = 1;

    private static final String DEVICEID_PREFERENCES_NAME = "deviceid.preferences";
    private static final String DEVICEID_PREF_IMUID = "imuid";

    private final String id;
    private final int idType;
    private final String immutableUniqueId;

    private DeviceId(String id, int idType, String immutableUniqueId) {
        this.id = id;
        this.idType = idType;
        this.immutableUniqueId = immutableUniqueId;
    }

    /**
     * commit writes synchronously, so the new id is on disk before returning and every later call
     * sees the same value; a null Android id becomes an empty string.
     */
    public static DeviceId get(Context context) {
        SharedPreferences sp = context.getSharedPreferences(DEVICEID_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String imuid = sp.getString(DEVICEID_PREF_IMUID, null);
        if (imuid == null) {
            imuid = UUID.randomUUID().toString().toUpperCase();
            sp.edit().putString(DEVICEID_PREF_IMUID, imuid).commit();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new DeviceId(androidId == null ? "" : androidId, ID_TYPE_ANDROIDID, imuid);
    }

    /**
     * Clears every key in this preferences file, not just the stored id.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(DEVICEID_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static String idTypeToString(int idType) {
        // Any value other than ID_TYPE_ANDROIDID maps to "unknown".
        return idType == ID_TYPE_ANDROIDID ? "androidid" : "unknown";
    }

    public String getId() {
        return id;
    }

    public int getIdType() {
        return idType;
    }

    public String getImmutableUniqueId() {
        return immutableUniqueId;
    }

    public String toXml() {
        // Only the Android id is passed through entity conversion; the type and immutable id are
        // inserted as they are.
        return "<uid type=\"" + idTypeToString(idType) + "\" imuid=\"" + immutableUniqueId + "\">"
                + Xml.convertXmlEntities(id) + "</uid>";
    }
}
