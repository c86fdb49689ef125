// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: an unlocked credential
// storage that keeps the names of the certificates installed into it.
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityPolicy {
    private final Map<String, String> certificates = new ConcurrentHashMap<>();

    static boolean isReadable(String type, byte[] data, String password) {
        try {
            if (type.equals("PKCS12")) {
                KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(data), password.toCharArray());
            } else {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getCredentialStorageStatus() { return 1; }
    public boolean unlockCredentialStorage(String password) { return true; }

    public boolean installCertificate(String type, byte[] data, String name, String password) {
        if (!isReadable(type, data, password)) {
            return false;
        }
        // The certificate bytes are not kept: only the name and a type string are stored, and
        // nothing reaches the device's credential storage as it does with the Knox SDK.
        certificates.put(name, type.equals("PKCS12") ? "USRCERT_" : "CACERT_");
        return true;
    }

    public List<String> getInstalledCertificateNames(String type) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> certificate : certificates.entrySet()) {
            if (certificate.getValue().equals(type)) {
                names.add(certificate.getKey());
            }
        }
        return names;
    }

    public boolean removeCertificate(String name, String type) { return certificates.remove(name, type); }
}
