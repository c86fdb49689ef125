/*
 * Keeps a process-wide best location fix in the companion's location field and refreshes it from
 * the GPS and network providers, but only with fine-location permission. resolve first merges the
 * providers' last known fixes into that field. Only when the kept fix is at least two minutes old
 * does it start a background looper thread, which requests one update from each enabled provider
 * and quits after all arrive or after sixty seconds. waitUntilResolved lets a caller block on that
 * thread, and calculateBestLocation ranks candidates by age, then accuracy, then provider.
 * prefetch makes a separate single request whose result is only logged.
 */
package se.selmerex.revival.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

import se.selmerex.revival.Compability
import se.selmerex.revival.core.Engine

class LocationResolver(private val context: Context) {
    companion object {
        /**
         * How long the update thread waits for provider callbacks before removing its listener and
         * quitting.
         */
        private const val RESOLVE_TIMEOUT = 60000L
        /**
         * Two minutes in milliseconds (120000), used both as the staleness limit in resolve and as
         * the significantly newer or older window in calculateBestLocation.
         */
        private const val LOCATION_AGE_CONST = 2*60*1000

        /**
         * Shared by all instances and threads; it starts as a placeholder whose time is 0, so any
         * reading with a current timestamp counts as significantly newer.
         */
        @JvmField
        var location: Location = Location("")

        @Synchronized
        @JvmStatic
        fun getLocation(): Location {
            return location;
        }
    }


    /**
     * Assigned in resolve before the update thread starts; the listener and the timeout both use
     * it.
     */
    lateinit var locationManager: LocationManager
    /**
     * Null until resolve starts an update thread; waitUntilResolved joins it.
     */
    private var handlerThread: Thread? = null
    /**
     * Starts true and is set false by the first provider callback on the update thread.
     */
    @get:Synchronized
    var locationCached = true;

    /**
     * Never blocks the caller: the fresh update happens on a thread that can be awaited with
     * waitUntilResolved.
     */
    fun resolve() {
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)!=
            PackageManager.PERMISSION_GRANTED) {
            return
        }

        try {
            // Acquire a reference to the system Location Manager
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager;
            val gpsLocation = locationManager.getLastKnownLocation(
                LocationManager.GPS_PROVIDER)
            val networkLocation = locationManager.getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER)
            // If neither provider has a last known fix, the shared fix stays as it is and no
            // update thread starts.
            var newlocation = calculateBestLocation(gpsLocation, networkLocation)
            if(newlocation==null) return;
            val accurateLocation = calculateBestLocation(newlocation, location);
            // The shared fix is replaced only when the winner's provider differs from the kept
            // fix's, e.g. a gps fix chosen over a stored network fix.
            if (!isSameProvider(accurateLocation?.provider, location.provider)) {
                location = accurateLocation!!;
            }

            // do a timed full update only if older than two minutes
            if((System.currentTimeMillis() - location.time) < LOCATION_AGE_CONST) return;

            val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(!isGPSEnabled && !isNetworkEnabled) {
                return;
            }

            // The thread needs its own Looper because requestSingleUpdate delivers callbacks to
            // the looper it is given.
            handlerThread = thread(true) {
                Looper.prepare()
                // Counts the enabled providers still owing a callback, 1 or 2 once set below.
                var changesToWaitFor = 0
                val looper = Looper.myLooper()!!;
                val handler = Handler(looper);

                val locationListener: LocationListener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        changesToWaitFor--;
                        locationCached = false;
                        val bestLocation = calculateBestLocation(loc, LocationResolver.getLocation());
                        if(bestLocation!=null)
                            LocationResolver.location = bestLocation;
                        // With both providers enabled, the first callback takes the count from 2
                        // to 1 and the second to 0, which removes the listener, cancels the
                        // timeout and ends Looper.loop.
                        if(changesToWaitFor==0) {
                            locationManager.removeUpdates(this);
                            handler.removeCallbacksAndMessages(null)
                            handler.looper.quit();
                        }
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                    }
                    override fun onProviderEnabled(provider: String) {

                    }
                    override fun onProviderDisabled(provider: String) {

                    }
                }

                // stop waiting for updates after the resolve timeout
                handler.postDelayed({
                    locationManager.removeUpdates(locationListener);
                    handler.removeCallbacksAndMessages(null)
                    handler.looper.quit()
                }, RESOLVE_TIMEOUT)

                // Callbacks are queued to this thread's looper and run only after Looper.loop
                // starts, by which time the count is final.
                if(isGPSEnabled)
                    changesToWaitFor++;
                if(isNetworkEnabled)
                    changesToWaitFor++;

                if(isGPSEnabled)
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.myLooper());
                if (isNetworkEnabled)
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.myLooper());

                // Blocks this thread until quit is called by the last callback or the timeout; the
                // thread then ends.
                Looper.loop()
            }
        } catch(ex: Exception) {
            // Errors are only printed; the shared fix keeps whatever value it had reached.
            ex.printStackTrace()
            return;
        }
    }

    fun hasLocation(): Boolean? {
        return location?.provider?.isNotBlank();
    }

    /**
     * Returns true at once if no update thread was started or it already ended. Otherwise it joins
     * for up to timeoutMillis and reports whether the thread finished, so false means a timeout or
     * an interrupted wait. Per Thread.join, a timeout of 0 waits without limit.
     */
    fun waitUntilResolved(timeoutMillis: Long): Boolean {
        var completed = true;
        if(handlerThread!=null && handlerThread!!.isAlive) {
            try {
                handlerThread?.join(timeoutMillis);
                completed = !handlerThread!!.isAlive
            } catch (ex: Exception) {
                ex.printStackTrace();
                completed = false;
            }
        }
        return completed;
    }

    /**
     * Asks for one fresh fix and only logs its arrival; the shared location field is not touched
     * here.
     */
    fun prefetch() {
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)!=
            PackageManager.PERMISSION_GRANTED) {
            return
        }

        val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val eng = Engine.getInstance();
        // When Compability.isROrLater holds, getCurrentLocation delivers on the main executor;
        // otherwise a criteria-based requestSingleUpdate is used.
        if (Compability.isROrLater()) {
            locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.mainExecutor, {
                if (eng != null)
                    eng.writeToRevivalLog(5, "Received location update");
            })
        } else {
            // The criteria leave provider choice to the system: coarse accuracy, no cost, no
            // altitude, bearing or speed.
            val criteria = Criteria()
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);

            criteria.setCostAllowed(false);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setSpeedRequired(false);

            // single update request; the result is only logged
            locationManager.requestSingleUpdate(criteria, object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    if (eng != null)
                        eng.writeToRevivalLog(5, "Received location update");
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                }

                override fun onProviderEnabled(provider: String) {

                }

                override fun onProviderDisabled(provider: String) {

                }

            }, null)
        }
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param newLocation  The new Location that you want to evaluate
     * @param oldLocation  The current Location fix to compare against
     * @return The better Location object based on recency and accuracy.
     */
    internal fun calculateBestLocation(newLocation: Location?, oldLocation: Location?): Location? {
        // A null on either side returns the other, so two nulls yield null.
        if(newLocation==null)
            return oldLocation;
        if(oldLocation==null)
            return newLocation
        var bestLocation: Location? = null;
        // Check whether the new location fix is newer or older
        val timeDelta = (newLocation!!.time - oldLocation.time)
        // Example: a new fix at t=300000 ms against an old one at t=100000 ms gives a delta of
        // 200000 > 120000, so the new fix wins on age alone.
        val isSignificantlyNewer = timeDelta > LOCATION_AGE_CONST
        val isSignificantlyOlder = timeDelta < LOCATION_AGE_CONST * -1
        val isNewer = timeDelta > 0
        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return newLocation
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return oldLocation
        }
        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (newLocation!!.accuracy - oldLocation!!.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200
        // Check if the old and new location are from the same provider
        val isFromSameProvider = isSameProvider(newLocation!!.provider,
            oldLocation!!.provider)
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            bestLocation = newLocation
        } else if (isNewer && !isLessAccurate) {
            bestLocation = newLocation
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            bestLocation = newLocation
        } else {
            bestLocation = oldLocation;
        }
        return bestLocation
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Plain string equality, so two null providers count as the same.
        return provider1 == provider2
    }
}
