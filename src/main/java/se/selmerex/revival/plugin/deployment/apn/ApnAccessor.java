/*
 * Adds, updates or deletes a mobile data APN by writing to the telephony carriers content
 * provider. applyConfiguration validates the settings and looks up an existing row by name through
 * getApnIdFromName. It then inserts or updates that row and can mark it preferred, or it deletes
 * the row. The two converters turn the ApnSettings bit flags into the provider's authtype and type
 * values. newInstance returns the Knox subclass on Ice Cream Sandwich or later with Knox
 * available; that subclass reuses the converters but writes through the enterprise API.
 */
package se.selmerex.revival.plugin.deployment.apn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;
import se.selmerex.util.Database;

public class ApnAccessor {
	
	private static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	
	protected Context context = null;
	
	protected ApnAccessor(Context context) {
		this.context = context;
	}
	
	/**
	 * Both conditions must hold; otherwise this provider-based class is used.
	 */
	public static ApnAccessor newInstance(Context context) {
		return Compability.isIceCreamSandwichOrLater() && Compability.isSamsungKnoxAvailable(context) ? new ApnAccessorAES(context) : new ApnAccessor(context);
	}

    public void applyConfiguration(ApnSettings apnSettings) throws RevivalException {
    	if (TextUtils.isEmpty(apnSettings.name)) {
    		throw new RevivalException("Name must not be empty");
    	}
    	if (TextUtils.isEmpty(apnSettings.apn)) {
    		throw new RevivalException("APN must not be empty");
    	}
    	ContentResolver cr = context.getContentResolver();
    	ContentValues values = new ContentValues();
    	// -1 means no row has this name; it selects insert over update below and makes a delete
    	// fail.
    	long apnId = getApnIdFromName(apnSettings.name);
    	// Column names are read once and passed to each putValueSafe call along with the values.
    	String[] apnTableColumns = Database.getTableColumnNames(cr, APN_TABLE_URI);
    	switch (apnSettings.configType) {
    		case ApnSettings.CONFIG_TYPE_ADD:
    			Database.putValueSafe("name", apnSettings.name, values, apnTableColumns);
    			Database.putValueSafe("operator", apnSettings.operator, values, apnTableColumns);
    			Database.putValueSafe("apn", apnSettings.apn, values, apnTableColumns);
    			Database.putValueSafe("mcc", apnSettings.mcc, values, apnTableColumns);
    			Database.putValueSafe("mnc", apnSettings.mnc, values, apnTableColumns);
    			Database.putValueSafe("user", apnSettings.userName, values, apnTableColumns);
    			Database.putValueSafe("server", apnSettings.server, values, apnTableColumns);
    			Database.putValueSafe("password", apnSettings.password, values, apnTableColumns);
    			Database.putValueSafe("proxy", apnSettings.proxy, values, apnTableColumns);
    			Database.putValueSafe("port", apnSettings.port, values, apnTableColumns);
    			Database.putValueSafe("mmsproxy", apnSettings.mmsProxy, values, apnTableColumns);
    			Database.putValueSafe("mmsport", apnSettings.mmsPort, values, apnTableColumns);
    			Database.putValueSafe("mmsc", apnSettings.mmsc, values, apnTableColumns);
    			Database.putValueSafe("authtype", getNativeAuthTypeFromRevivalAuthType(apnSettings.authType), values, apnTableColumns);
    			Database.putValueSafe("type", getNativeTypeFromRevivalType(apnSettings), values, apnTableColumns);
    			// numeric is mcc followed by mnc, e.g. mcc "123" and mnc "45" give "12345"; it is
    			// empty if either part is empty.
    			Database.putValueSafe("numeric", (!TextUtils.isEmpty(apnSettings.mcc) && !TextUtils.isEmpty(apnSettings.mnc)) ? apnSettings.mcc + apnSettings.mnc : "", values, apnTableColumns);
    			try {
    				if (apnId == -1) {
	    				// Add
	    				Uri newUri = cr.insert(APN_TABLE_URI, values);
	    				if (newUri != null) {
	    					// The new row id is parsed from the last segment of the returned URI;
	    					// a null URI leaves apnId at -1, which triggers the failure below.
	    					apnId = Integer.parseInt(newUri.getLastPathSegment());
	    				}
    				}
	    			else {
	    				// Update
	    				int rowsUpdated = cr.update(APN_TABLE_URI, values, "_id = ?", new String[] { String.valueOf(apnId) });
	    				// Zero updated rows is treated the same as a failed insert.
	    				if (rowsUpdated == 0)
	    					apnId = -1;
	    			}
    				if (apnId == -1) {
	    				throw new RevivalException("Failed to add/modify APN '" + apnSettings.name + "'");
	    			}
	    			else {
	    				if (apnSettings.useAsDefault) {
	    					// The same ContentValues object is reused for the preferred-APN
	    					// update, so clearing it removes the row fields before apn_id is put.
	    					values.clear();
	    					values.put("apn_id", apnId);
	    					int rowsUpdated = cr.update(PREFERRED_APN_URI, values, null, null);
	    					if (rowsUpdated == 0)
		    					throw new RevivalException("Failed to set default APN");
	    				}
	    			}
    			}
    			catch (Exception e) {
    				// Every failure in this block, including its own RevivalExceptions, is wrapped
    				// again.
    				throw new RevivalException(e);
    			}
    			break;
    		// Any configType other than CONFIG_TYPE_ADD, including CONFIG_TYPE_UNKNOWN, deletes
    		// the named APN; if no row matched, apnId is -1, nothing is deleted and the call
    		// throws.
    		default:
    			if (cr.delete(APN_TABLE_URI, "_id = ?", new String[] { String.valueOf(apnId) }) == 0) {
    				throw new RevivalException("Failed to delete APN '" + apnSettings.name + "'");
    			}
    			break;
    	}
    }
    
    public long getApnIdFromName(String apnName) {
        long apnId = -1;
        Cursor cur = null;
        try {
            // The provider query compares names exactly, and the first returned row wins.
            cur = context.getContentResolver().query(
            	APN_TABLE_URI,
            	new String[] { "_id" },
            	"name = ?",
            	new String[] { apnName },
            	null
            );
            if (cur != null && cur.moveToFirst()) {
                apnId = cur.getInt(0);
            }
        }
        catch (Exception e) {
            // Query errors are printed and give -1, the same result as no match.
            e.printStackTrace();
        }
        finally {
            if (cur != null)
                cur.close();
        }
        return apnId;
    }
    
    /**
     * Maps flag bits to provider values: PAP (2) sets 0x01 and CHAP (4) sets 0x02, so 6 gives 3,
     * while NONE (1) or UNKNOWN (0) give 0.
     */
    protected int getNativeAuthTypeFromRevivalAuthType(int revivalAuthType) {
    	int authType = 0;
    	if ((revivalAuthType & ApnSettings.AUTH_TYPE_PAP) > 0)
    		authType |= 0x01;
    	if ((revivalAuthType & ApnSettings.AUTH_TYPE_CHAP) > 0)
    		authType |= 0x02;
    	return authType;
    }
    
    /**
     * A non-empty apnTypeCustom is returned unchanged. Otherwise INTERNET gives "default" and MMS
     * gives "mms"; both together (3) give "default,mms,supl", and 0 gives "".
     */
    protected String getNativeTypeFromRevivalType(ApnSettings apnSettings) {
    	String type = "";
    	if (TextUtils.isEmpty(apnSettings.apnTypeCustom)) {
	    	if ((apnSettings.apnType & ApnSettings.APN_TYPE_INTERNET) > 0)
	    		type = "default";
	    	if ((apnSettings.apnType & ApnSettings.APN_TYPE_MMS) > 0) {
	    		if (type.length() > 0)
	    			type += ",";
	    		type += "mms";
	    	}
	    	if (type.contains("default") && type.contains("mms")) {
	    		type += ",supl";
	    	}
    	}
    	else {
    		type = apnSettings.apnTypeCustom;
    	}
    	return type;
    }
    
}
