/*
 * Handles Firebase push callbacks. Each incoming message is packed into an intent for
 * RevivalService and started through RevivalBackgroundService. Each new token is stored in private
 * preferences with a dirty flag and, if the engine is running, routed to it as an internal
 * message. The companion's loadToken and clearDirty let other code read the stored token and
 * acknowledge it, so dirty stays true from onNewToken until clearDirty is called.
 */
package se.selmerex.revival.fcm

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import se.selmerex.revival.RevivalIdentifier
import se.selmerex.revival.RevivalStatus
import se.selmerex.revival.core.Engine
import se.selmerex.revival.core.RevivalBackgroundService
import se.selmerex.revival.core.RevivalMessage
import se.selmerex.revival.core.RevivalService

class FcmMessagingService : FirebaseMessagingService() {

    companion object {
        private const val PREF_TOKEN = "token"
        private const val PREF_DIRTY = "dirty"

        private fun getFcmSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("revival.fcm", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun loadToken(context: Context): FcmToken {
            val prefs = getFcmSharedPreferences(context);
            // A token that was never stored yields the default, so callers get an FcmToken with
            // dirty false before the first onNewToken.
            val token = prefs.getString(PREF_TOKEN, "")!!
            val dirty = prefs.getBoolean(PREF_DIRTY, false)
            return FcmToken(token, dirty)
        }

        @JvmStatic
        fun clearDirty(context: Context) {
            val prefs = getFcmSharedPreferences(context);
            val editor = prefs.edit()
            editor.putBoolean(PREF_DIRTY, false)
            // Written asynchronously by apply, so a loadToken right after this reads the in-memory
            // value.
            editor.apply()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val intent = Intent(this, RevivalService::class.java)
        intent.putExtra("se.selmerex.revival.FcmMessage", true)
        intent.putExtra("se.selmerex.revival.FcmRemoteMessage", message)
        intent.putExtra("se.selmerex.revival.AutoStart", false)
        RevivalBackgroundService.startWithIntent(this, intent)
    }

    override fun onDeletedMessages() {
    }

    override fun onNewToken(token: String) {
        // Persisted first, so the token survives even when no running engine receives it below.
        updateToken(token)

        val eng = Engine.getInstance()

        // Bitwise test of the running flag. When the engine is absent or stopped, the token is
        // only persisted and the dirty flag carries it forward.
        if(eng != null && (eng.status.status and RevivalStatus.REVIVAL_RUNNING) > 0) {
            val msg = RevivalMessage(RevivalIdentifier.ENGINE, RevivalIdentifier.ENGINE)
            msg.setPayload(token, -1, 2)
            msg.setVerb("newpushtoken")
            msg.setInternalMessage(true)
            msg.setWantReply(false)
            msg.setRetryCount(0)
            eng.routeMessage(msg)
        }
    }

    private fun updateToken(token: String) {
        val prefs = getFcmSharedPreferences(this);
        val editor = prefs.edit()
        editor.putString(PREF_TOKEN, token)
        editor.putBoolean(PREF_DIRTY, true)
        editor.apply()
    }

}
