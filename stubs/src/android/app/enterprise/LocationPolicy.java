// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: the state of the
// device's location providers, kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

public class LocationPolicy extends Flags {
    private final Context context;

    LocationPolicy(Context context) {
        this.context = context.getApplicationContext();
    }

    public List<String> getAllLocationProviders() {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getAllProviders();
    }

    public boolean getLocationProviderState(String provider) { return is(provider); }
    /**
     * Only the stored flag changes; the provider itself is left as it is, whereas Knox turns it on
     * or off.
     */
    public boolean setLocationProviderState(String provider, boolean enabled) { return put(provider, enabled); }
}
