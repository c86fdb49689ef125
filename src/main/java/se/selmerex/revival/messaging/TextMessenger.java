/*
 * Reads enrollment data from received text messages and writes or sends text messages.
 * findSmsEnrollmentInfo scans the newest inbox messages for a link followed by an rh= value and an
 * optional PIN. It turns the first such match into an EnrollmentInfo. sendSms either sends the
 * text through the platform SmsManager or, when there is no number, only stores it as a local
 * inbox message. Both storing paths go through addSmsToFolder, which inserts a row into the SMS
 * content provider.
 */
package se.selmerex.revival.messaging;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.enroll.EnrollmentInfo;

public class TextMessenger {

    /**
     * Values for the provider's type column: 1 files a row as received (inbox) and 2 files it as
     * sent.
     */
    private static final int FOLDER_SENT = 2;
    private static final int FOLDER_INBOX = 1;
    private static final String ADDRESS = "address";
    private static final String STATUS = "status";
    private static final String BODY = "body";
    private static final String TYPE = "type";
    private static final String READ = "read";
    private static final String DATE = "date";
    private static final String _ID = "_id";
    private static final String SMS_URI = "content://sms";

    private Context context = null;

    public TextMessenger(Context context) {
        this.context = context;
    }

    /**
     * Returns null when READ_SMS is not granted, the query yields no rows, no message matches or
     * an exception is caught.
     */
    public EnrollmentInfo findSmsEnrollmentInfo() {
        EnrollmentInfo result = null;

        Cursor c = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }

        try {
            Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox");
            // Sorted newest first and capped at 500 rows, so the first match found is the most
            // recent qualifying message.
            c = context.getContentResolver().query(mSmsinboxQueryUri, new String[]{"_id", "address",
                            "date", "body"}, null, null,
                    "date DESC LIMIT 500");

            if (c == null)
                return result;

            if (!c.moveToFirst())
                return result;

            do {
                String text = c.getString(c.getColumnIndex("body"));
                if (text == null)
                    continue;
                int linkIndex = text.indexOf("http://");
                if (linkIndex < 0) {
                    linkIndex = text.indexOf("https://");
                    if (linkIndex < 0)
                        continue;
                }
                // A message with a link but no rh= after it is skipped, and the scan moves on to
                // the next older message.
                int hashIndex = text.indexOf("rh=");
                String hash = "";
                if (hashIndex > linkIndex) {
                    String temp = text.substring(hashIndex + 3);
                    hashIndex = temp.indexOf(' ');
                    if (hashIndex < 0)
                        hashIndex = temp.length();
                    if (hashIndex >= 0) {
                        hash = temp.substring(0, hashIndex);
                        hashIndex = hash.indexOf('&');
                        if (hashIndex >= 0)
                            hash = hash.substring(0, hashIndex);
                    }
                    String pin = "";
                    // The PIN is searched in the whole body, not only after the link. Its value
                    // ends at a space, period, comma or NUL, so "4711." gives "4711".
                    int pinIndex = text.indexOf("PIN ");
                    if (pinIndex >= 0) {
                        pin = text.substring(pinIndex + 4);
                        int len = pin.length();
                        for (pinIndex = 0; pinIndex < len; pinIndex++) {
                            char ch = pin.charAt(pinIndex);
                            if (ch == ' ' || ch == '.' || ch == ',' || ch == 0)
                                break;
                        }
                        pin = pin.substring(0, pinIndex);
                    }
                    // If both hash and PIN come out empty, no result is built, but the loop still
                    // stops at this message.
                    if (hash.length() > 0 || pin.length() > 0) {
                        Calendar refreshTime = Calendar.getInstance();
                        // The info is marked for refresh only when the message date, in epoch
                        // milliseconds, lies within the last 24 hours.
                        refreshTime.add(Calendar.DAY_OF_YEAR, -1);
                        long date = c.getLong(c.getColumnIndex("date"));
                        boolean shouldRefresh = false;
                        if (date >= refreshTime.getTimeInMillis())
                            shouldRefresh = true;
                        result = new EnrollmentInfo(EnrollmentInfo.ENROLL_TYPE_SERVER, hash, new Credentials("", pin, ""), shouldRefresh, false);
                    }
                    // Only the newest message carrying an enrollment link is considered
                    break;
                }
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return result;
    }

    /**
     * Inserts a row stamped with the current time, unread and with no status, into the folder
     * given by the type value.
     */
    private static void addSmsToFolder(Context context, int folder, String address, String body) throws RevivalException {
        ContentValues values = new ContentValues();
        if (context == null)
            throw new RevivalException("Context must not be null");
        values.put(ADDRESS, address);
        values.put(DATE, Calendar.getInstance().getTimeInMillis());
        values.put(READ, 0); //"0" for unread, anything else for read
        values.put(TYPE, folder);
        values.put(STATUS, -1); //-1 for none
        values.put(BODY, body);
        Uri uri = Uri.parse(SMS_URI);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * An empty msisdn sends nothing and only stores the body as an inbox message from deviceName.
     * Otherwise the body is split into parts that each fit one message and sent without sent or
     * delivery intents.
     */
    public static void sendSms(Context context, String deviceName, String msisdn, String smsBody, boolean addToSentFolder) throws RevivalException {
        try {
            if (TextUtils.isEmpty(msisdn)) {
                addSmsToFolder(context, FOLDER_INBOX, deviceName, smsBody);
            } else {
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> sms = smsManager.divideMessage(smsBody);

                smsManager.sendMultipartTextMessage(msisdn, null, sms, null, null);
                if (addToSentFolder)
                    addSmsToFolder(context, FOLDER_SENT, TextUtils.isEmpty(deviceName) ? msisdn : deviceName, smsBody);
            }
        } catch (Exception ex) {
            // Any failure is wrapped in a new RevivalException, including a RevivalException
            // thrown by addSmsToFolder.
            throw new RevivalException(ex);
        }
    }
}
