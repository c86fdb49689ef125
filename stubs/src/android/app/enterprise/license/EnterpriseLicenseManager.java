// Stand-in for Samsung's Enterprise License Manager (android.app.enterprise.license), which no registry serves.
// There is no licence server, so activation always fails: the reply is the ELM status broadcast for a refused
// activation (result type 800, error 201 "invalid license"). It never reports success.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) { this.context = context; }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        context.sendBroadcast(new Intent("edm.intent.action.license.status").setPackage(context.getPackageName())
                .putExtra("edm.intent.extra.license.status", "fail")
                .putExtra("edm.intent.extra.license.result_type", 800)
                .putExtra("edm.intent.extra.license.errorcode", 201));
    }
}
