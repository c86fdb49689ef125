/*
 * Receives data SMS broadcasts and passes their extras to RevivalService, which later calls
 * parseRevivalSmsMessage with the PDUs, the configured port and a hash. The parser checks the
 * destination port in the first PDU and joins the user data of every PDU. It then reads a
 * versioned binary header whose field bits select which optional ids, hash, verb and URI follow,
 * and finally a payload whose type comes from the flag bits.
 */
package se.selmerex.revival.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.util.Util;

public class RevivalSmsReceiver extends BroadcastReceiver {

	/**
	 * Used whenever the configured port is 0.
	 */
	public static final int DEFAULT_PORT = 16420;
	
    private static final int REVIVAL_SMS_VERSION = 1;

    /**
     * Flag bits are tested against the 16-bit flags word.
     */
    private static final int SMS_FLAG_PAYLOAD_XML = 0x01;
    private static final int SMS_FLAG_PAYLOAD_TEXT = 0x02;
    private static final int SMS_FLAG_PAYLOAD_BINARY = 0x04;
    private static final int SMS_FLAG_WANT_REPLY = 0x08;

    /**
     * Field bits come from the one-byte mask. Present fields are read in a fixed order (message
     * id, source, destination, reply id, hash, verb, URI), not in bit order.
     */
    private static final int SMS_FIELD_MSG_ID = 0x01;
    private static final int SMS_FIELD_VERB = 0x02;
    private static final int SMS_FIELD_SOURCE = 0x04;
    private static final int SMS_FIELD_DESTINATION = 0x08;
    private static final int SMS_FIELD_REPLY_ID = 0x10;
    private static final int SMS_FIELD_URI = 0x20;
    private static final int SMS_FIELD_HASH = 0x40;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.DATA_SMS_RECEIVED")) {
			Intent serviceIntent = new Intent(context, RevivalService.class);
			// With autostart false, onStartCommand only processes the SMS bundle and does not
			// start the engine for it.
			serviceIntent.putExtra(RevivalService.AUTOSTART_REVIVAL, false);
			serviceIntent.putExtra(RevivalService.BINARY_SMS, intent.getExtras());
			context.startService(serviceIntent);
		}
	}
	
	/**
	 * Reads the destination port of an SMS-DELIVER PDU whose user data header starts with the port
	 * element, and returns 0 when no header is present. Example: an SMSC length byte of 7 puts the
	 * first octet at index 8. With an 11-digit sender, the address takes 6 bytes. Then protocol
	 * id, coding scheme, 7-byte timestamp and data length (10 bytes) and the header length,
	 * element id and element length (3 bytes) are skipped.
	 */
	private static int getDestinationPortFromPDU(byte[] pdu) {
		int destinationPort = 0;
		// Skip the service center address
		int index = pdu[0] + 1;
        int firstOctet = pdu[index++];
        // A user data header is present
        if ((firstOctet & 0x40) != 0) {
            int addressLength = pdu[index++];
            // Type of address
            index++;
            if (addressLength % 2 > 0) {
                addressLength++;
            }
            // Skip the address, the fixed fields up to the user data and the
            // header length, element id and element length bytes
            index += (addressLength >>> 1) + 10 + 3;
            // Big-endian, so bytes 0x40 0x24 give 16420.
            destinationPort = ((0xff & pdu[index]) << 8);
            destinationPort |= (0xff & pdu[index + 1]);
        }
        return destinationPort;
	   
	}
	
	public static IRevivalMessage parseRevivalSmsMessage(Object[] pdus, int frameworkPort, long crcToCheck) throws RevivalException {
        try {
        	RevivalMessage msg = null;
            if (pdus == null || pdus.length == 0) {
            	throw new RevivalException("Binary SMS contains no data");
            }
            if (frameworkPort == 0) {
            	frameworkPort = DEFAULT_PORT;
            }
            int destinationPort = getDestinationPortFromPDU((byte[]) pdus[0]);
            // A PDU for another port is not an error; null tells the caller to ignore it.
            if (destinationPort != frameworkPort) {
            	return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            for (int i = 0; i < pdus.length; ++i) {
                SmsMessage sm = SmsMessage.createFromPdu((byte[]) pdus[i]);
                // The user data of all parts, in order, forms one message buffer.
                byte[] data = sm.getUserData();
                baos.write(data);
            }
            msg = new RevivalMessage();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
            int version = dis.readByte();
            if (version != REVIVAL_SMS_VERSION) {
                throw new RevivalException("Snow SMS format version not supported");
            }
            int fields = dis.readByte();
            short flags = dis.readShort();
            if ((fields & SMS_FIELD_MSG_ID) > 0) {
            	// The 16-byte message id is skipped, not stored.
            	dis.skipBytes(16);
            }
            if ((fields & SMS_FIELD_SOURCE) > 0) {
            	msg.setSource(Util.uuidFromInputStream(dis));
            } else {
            	msg.setSource(RevivalIdentifier.ENGINE);
            }
            if ((fields & SMS_FIELD_DESTINATION) > 0) {
            	msg.setDestination(Util.uuidFromInputStream(dis));
            } else {
            	msg.setDestination(RevivalIdentifier.ENGINE);
            }
            if ((fields & SMS_FIELD_REPLY_ID) > 0) {
            	msg.setReplyFromMessageId(Util.uuidFromInputStream(dis));
            }
            long hash = 0;
           	if ((fields & SMS_FIELD_HASH) > 0) {
           		// Kept until the whole message is parsed and compared only at the end.
           		hash = dis.readInt();
           	}
           	if ((fields & SMS_FIELD_VERB) > 0) {
            	msg.setVerb(Util.utf8StringFromInputStream(dis));           		
           	}
            if ((fields & SMS_FIELD_URI) > 0) {
            	msg.setURI(Util.utf8StringFromInputStream(dis));
            }
            if ((flags & SMS_FLAG_WANT_REPLY) > 0) {
            	msg.setWantReply(true);
            }
            // All remaining bytes form the payload. Binary wins when several payload flags are
            // set, and XML (encoding 1) wins over text (encoding 2).
            int available = dis.available();
            if (available > 0) {
                if ((flags & SMS_FLAG_PAYLOAD_BINARY) > 0) {
                    byte[] bytes = new byte[available];
                    dis.read(bytes);
                    msg.setPayload(bytes, bytes.length, 1);
                } else if ((flags & (SMS_FLAG_PAYLOAD_XML | SMS_FLAG_PAYLOAD_TEXT)) > 0) {
                	int encoding = ((flags & SMS_FLAG_PAYLOAD_XML) > 0)
                				? 1
                				: 2;
                    msg.setPayload(Util.utf8StringFromInputStream(dis), -1, encoding);
                }
            }
            // Skipped when either value is 0, so a message without a hash field, or a device
            // without a key, is accepted.
            if (hash != 0 && crcToCheck != 0 && hash != crcToCheck) {
            	throw new RevivalException("Invalid hash on received SMS. Message discarded");
            }
            return msg;
        } catch (Exception e) {
            throw new RevivalException(e);
        }
	}
}
