package se.selmerex.revival.plugin.deployment.certificate;

import se.selmerex.revival.plugin.deployment.IPackageCacheItem;
import se.selmerex.revival.plugin.deployment.PackageCache;

/**
 * Represents a certificate
 *
 */
public class CertificateCacheItem implements IPackageCacheItem {
    /**
     * All fields are set once in the constructor and have no setters.
     */
    private String key;
    private String alias;
    private String password;
    private String type;
    private byte[] data;
    private int usage;

    /**
     * Construct item
     * @param key
     * @param alias
     * @param password
     * @param type
     * @param data
     * @param usage
     */
    public CertificateCacheItem(String key, String alias, String password, String type, byte[] data, int usage) {
        this.key = key;
        this.alias = alias;
        this.password = password;
        this.type = type;
        // The array is stored and later returned as the same reference, so changes made by a
        // caller affect the cached item.
        this.data = data;
        this.usage = usage;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the credential usage type
     */
    public int getUsage() {
        return usage;
    }

    @Override
    public int getItemType() {
        // Marks this entry as a certificate for PackageCache.
        return PackageCache.ITEMTYPE_CERTIFICATE;
    }

    @Override
    public String getKey() {
        return key;
    }

}
