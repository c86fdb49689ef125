// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: browser settings, kept
// in memory.
package android.app.enterprise;

/**
 * Setters here only record the value; the SDK applies each setting to the device's browser.
 */
public class BrowserPolicy extends Flags {
    public boolean getAutoFillSetting() { return is("autoFill"); }
    public boolean setAutoFillSetting(boolean allow) { return put("autoFill", allow); }
    public boolean getCookiesSetting() { return is("cookies"); }
    public boolean setCookiesSetting(boolean allow) { return put("cookies", allow); }
    public boolean getForceFraudWarningSetting() { return is("forceFraudWarning"); }
    public boolean setForceFraudWarningSetting(boolean allow) { return put("forceFraudWarning", allow); }
    public boolean getJavaScriptSetting() { return is("javaScript"); }
    public boolean setJavaScriptSetting(boolean allow) { return put("javaScript", allow); }
    public boolean getPopupsSetting() { return is("popups"); }
    public boolean setPopupsSetting(boolean allow) { return put("popups", allow); }
}
