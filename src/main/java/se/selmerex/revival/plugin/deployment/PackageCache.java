/*
 * Keeps a list of package cache items, found by a case-insensitive key and an optional type code.
 * Every access locks the list, and adding ignores an item whose key is already present.
 */
package se.selmerex.revival.plugin.deployment;

import java.util.ArrayList;

public class PackageCache {
    public static final int ITEMTYPE_ANY = 0;
    public static final int ITEMTYPE_CERTIFICATE = 1;

    /**
     * Guarded by its own monitor. add and remove call find while holding the lock, which works
     * because Java monitors are reentrant.
     */
    private final ArrayList<IPackageCacheItem> cachedItems = new ArrayList<IPackageCacheItem>();

    public void add(final IPackageCacheItem cachedItem) {
        synchronized(cachedItems) {
            // Duplicate keys of any type are dropped, so adding "Cert" and then "cert" keeps only
            // the first item.
            if(find(cachedItem.getKey()) == null) {
                cachedItems.add(cachedItem);
            }
        }
    }

    public void remove(final IPackageCacheItem cachedItem) {
        // Removes the first item with the same key, which may be a different object than the one
        // passed.
        remove(cachedItem.getKey());
    }

    public void remove(final String key) {
        synchronized(cachedItems) {
            IPackageCacheItem item = find(key);

            if(item != null) {
                cachedItems.remove(item);
            }
        }
    }

    public void removeAll() {
        synchronized(cachedItems) {
            cachedItems.clear();
        }
    }

    public IPackageCacheItem find(final String key) {
        return find(key, ITEMTYPE_ANY);
    }

    public IPackageCacheItem find(final String key, final int itemType) {
        IPackageCacheItem result = null;

        synchronized(cachedItems) {
            for(IPackageCacheItem cachedItem : cachedItems) {
                // ITEMTYPE_ANY matches every type. Otherwise the first item with an equal key and
                // the same type code is returned, or null.
                if(cachedItem.getKey().equalsIgnoreCase(key) && (itemType == ITEMTYPE_ANY || itemType == cachedItem.getItemType())) {
                    result = cachedItem;
                    break;
                }
            }
        }

        return result;
    }
}
