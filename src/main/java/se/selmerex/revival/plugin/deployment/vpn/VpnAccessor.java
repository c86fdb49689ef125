/*
 * VpnAccessor.newInstance throws a RevivalException when Compability.isSamsungKnoxAvailable
 * reports false. Otherwise it returns a VpnAccessorAES bound to the same Context. Callers then
 * pass a VpnSettings to applyConfiguration on the returned accessor.
 */
package se.selmerex.revival.plugin.deployment.vpn;

import android.content.Context;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;

public abstract class VpnAccessor {
    protected Context context = null;

    protected VpnAccessor(Context context) {
        this.context = context;
    }

    public static VpnAccessor newInstance(Context context) throws RevivalException {
        VpnAccessor result = null;
        if(!Compability.isSamsungKnoxAvailable(context)) {
            throw new RevivalException("VPN must be configured manually on this device");
        } else {
            result = new VpnAccessorAES(context);
        }
        return result;
    }

    public void applyConfiguration(VpnSettings data) throws RevivalException {

    }
}
