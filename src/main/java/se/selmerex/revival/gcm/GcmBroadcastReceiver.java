/*
 * Turns each Google Cloud Messaging broadcast into a start request for RevivalService. The request
 * carries the incoming extras, a flag marking it as a GCM message, AutoStart set to false, and the
 * message type when a messaging instance is available.
 */
package se.selmerex.revival.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import se.selmerex.revival.core.RevivalService;

/**
 * Receives broadcasts from Google Cloud Messaging
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, RevivalService.class);
		service.putExtra("se.selmerex.revival.GcmMessage", true);
		service.putExtra("se.selmerex.revival.AutoStart", false);
		// These extras are copied after the two flags are set, so an incoming extra with the same
		// key would overwrite them.
		service.putExtras(intent);
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		if (gcm != null) {
			String messageType = gcm.getMessageType(intent);
			service.putExtra("se.selmerex.revival.GcmMessageType", messageType);
			gcm.close();
		}
		
		context.startService(service);
		
		setResultCode(Activity.RESULT_OK);
	}
}
