// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: the device's APNs, kept in
// memory.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new ConcurrentSkipListMap<>();
    private final AtomicLong lastId = new AtomicLong();

    public long createApnSettings(ApnSettings apn) {
        apn.id = lastId.incrementAndGet();
        apns.put(apn.id, apn);
        return apn.id;
    }

    public boolean updateApnSettings(ApnSettings apn) { return apns.replace(apn.id, apn) != null; }
    public boolean deleteApn(long id) { return apns.remove(id) != null; }
    public List<ApnSettings> getApnList() { return new ArrayList<>(apns.values()); }
    /**
     * In this stub it only checks that the id is known; the SDK also makes that APN the preferred
     * one.
     */
    public boolean setPreferredApn(long id) { return apns.containsKey(id); }
}
