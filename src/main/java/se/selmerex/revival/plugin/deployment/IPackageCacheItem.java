/*
 * Items stored in PackageCache, found by a string key and a type code.
 */
package se.selmerex.revival.plugin.deployment;

public interface IPackageCacheItem {
    int getItemType();
    String getKey();
}
