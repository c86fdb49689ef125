/*
 * Holds five owner text fields and moves them between an XML payload, a Bundle and a private
 * SharedPreferences file. Instances come only from the static factories. parse and fromBundle fill
 * the fields and store them through put, get loads them back, and clear wipes the stored file.
 * Every instance keeps the Context it was made with, and all preference access goes through it.
 */
package se.selmerex.revival.owner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;

import org.w3c.dom.Element;

import se.selmerex.util.Xml;

public class OwnerInfo {

    /**
     * Fields start empty and are public. put calls equals on each of them, so none may be null
     * when it runs.
     */
    public String company = "";
    public String userId = "";
    public String userName = "";
    public String realName = "";
    public String email = "";

    private static final String OWNERINFO_PREF_COMPANY = "company";
    private static final String OWNERINFO_PREF_USERID = "userId";
    private static final String OWNERINFO_PREF_USERNAME = "userName";
    private static final String OWNERINFO_PREF_REALNAME = "realName";
    private static final String OWNERINFO_PREF_EMAIL = "email";

    private static final String OWNERINFO_PREFERENCES_NAME = "owner.preferences";
    /**
     * Bundle keys are this prefix followed by the preference key, for example
     * "ownerinfo.extra.email".
     */
    private static final String EXTRA_PREFIX = "ownerinfo.extra.";

    private Context context = null;

    private OwnerInfo(Context context) {
        this.context = context;
    }

    public static OwnerInfo parse(Context context, Element payload) {
        return (new OwnerInfo(context)).internalParse(payload);
    }

    public static OwnerInfo get(Context context) {
        return (new OwnerInfo(context)).get();
    }

    public static void clear(Context context) {
        try {
            (new OwnerInfo(context)).clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @TargetApi(21)
    public static OwnerInfo fromBundle(Context context, BaseBundle bundle) {
        // getString with a default gives "" both for absent keys and for keys mapped to null; the
        // values read are then stored through put.
        OwnerInfo oi = new OwnerInfo(context);
        oi.company = bundle.getString(EXTRA_PREFIX + OWNERINFO_PREF_COMPANY, "");
        oi.userId = bundle.getString(EXTRA_PREFIX + OWNERINFO_PREF_USERID, "");
        oi.userName = bundle.getString(EXTRA_PREFIX + OWNERINFO_PREF_USERNAME, "");
        oi.realName = bundle.getString(EXTRA_PREFIX + OWNERINFO_PREF_REALNAME, "");
        oi.email = bundle.getString(EXTRA_PREFIX + OWNERINFO_PREF_EMAIL, "");
        oi.put();
        return oi;
    }

    @TargetApi(21)
    public void export(BaseBundle bundle) {
        bundle.putString(EXTRA_PREFIX + OWNERINFO_PREF_COMPANY, company);
        bundle.putString(EXTRA_PREFIX + OWNERINFO_PREF_USERID, userId);
        bundle.putString(EXTRA_PREFIX + OWNERINFO_PREF_USERNAME, userName);
        bundle.putString(EXTRA_PREFIX + OWNERINFO_PREF_REALNAME, realName);
        bundle.putString(EXTRA_PREFIX + OWNERINFO_PREF_EMAIL, email);
    }

    /**
     * True when at least one of the five fields is non-empty.
     */
    public boolean hasContent() {
        return !(TextUtils.isEmpty(company) &&
                TextUtils.isEmpty(userId) &&
                TextUtils.isEmpty(userName) &&
                TextUtils.isEmpty(realName) &&
                TextUtils.isEmpty(email));
    }

    private OwnerInfo get() {
        SharedPreferences sp = getSharedPreferences();
        company = sp.getString(OWNERINFO_PREF_COMPANY, "");
        userId = sp.getString(OWNERINFO_PREF_USERID, "");
        userName = sp.getString(OWNERINFO_PREF_USERNAME, "");
        realName = sp.getString(OWNERINFO_PREF_REALNAME, "");
        email = sp.getString(OWNERINFO_PREF_EMAIL, "");
        return this;
    }

    /**
     * Compares against a freshly loaded copy. All five keys are written synchronously with commit
     * only if any field differs, so an unchanged owner causes no write.
     */
    private void put() {
        OwnerInfo oi = get(context);
        if (!company.equals(oi.company) ||
                !userId.equals(oi.userId) ||
                !userName.equals(oi.userName) ||
                !realName.equals(oi.realName) ||
                !email.equals(oi.email)) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(OWNERINFO_PREF_COMPANY, company);
            editor.putString(OWNERINFO_PREF_USERID, userId);
            editor.putString(OWNERINFO_PREF_USERNAME, userName);
            editor.putString(OWNERINFO_PREF_REALNAME, realName);
            editor.putString(OWNERINFO_PREF_EMAIL, email);
            editor.commit();
        }
    }

    /**
     * Removes every key in the file, asynchronously through apply.
     */
    private void clear() {
        getSharedPreferences().edit().
                clear().
                apply();
    }

    /**
     * A null payload, or one without an owner element, leaves the fields empty and stores nothing.
     * If an exception is caught, the fields may be partly set and are not stored.
     */
    private OwnerInfo internalParse(Element payload) {
        if (payload != null) {
            Element e;
            try {
                e = Xml.findFirstElementByName("owner", payload);
                if (null != e) {
                    company = Xml.stringFromChildElement("company", e, "");
                    userId = Xml.stringFromChildElement("userid", e, "");
                    userName = Xml.stringFromChildElement("username", e, "");
                    realName = Xml.stringFromChildElement("realname", e, "");
                    email = Xml.stringFromChildElement("email", e, "");
                    put();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this;
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(OWNERINFO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
