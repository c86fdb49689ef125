/*
 * Pairs a stored push token with its dirty flag as read from preferences.
 */
package se.selmerex.revival.fcm

data class FcmToken(val token: String, val dirty: Boolean)
