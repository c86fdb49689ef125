package se.selmerex.revival.gcm;

/**
 * Listener for listening after a response from the Google Cloud Messaging register call
 */
public interface OnGcmRegisterResponseListener {
	/**
	 * Called when a Google Cloud Messaging register request has gotten its response.
	 * 
	 * @param value Response from the server. Will be a registration id if the request was successful, or an error message if the request failed
	 * @param successful true if the request was successful, otherwise false
	 */
	abstract void onGcmRegisterResponse(String value, boolean successful);
}
