/*
 * Reports Firebase Cloud Messaging as usable only when Google Play Services answers SUCCESS for
 * the application context. The check runs again on every read of isAllowed, and the condition is
 * marked overridable.
 */
package se.selmerex.revival.fcm

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import se.selmerex.revival.IConnectionCondition
import se.selmerex.revival.RevivalApplication

class FcmConnectionCondition: IConnectionCondition {
    override val name: String
        get() = "Firebase Cloud Messaging connection condition"
    override val errorString: String
        get() = "Firebase Cloud Messaging not supported on this device"
    override val isAllowed: Boolean
        get() {
            val instance = GoogleApiAvailability.getInstance();
            return instance.isGooglePlayServicesAvailable(RevivalApplication.getContext())==ConnectionResult.SUCCESS
        }
    override val direction: Int
        get() = 0
    override val isOverridable: Boolean
        get() = true
}
