/*
 * Builds a map from account type to the package that provides it, by querying every service that
 * handles the authenticator intent and reading that service's authenticator XML metadata.
 * getAuthenticatorTypeToPackageNameMap drives the loop, parseAccountType walks the XML to the
 * account-authenticator element, and getResourceStringValue resolves its accountType attribute,
 * either as literal text or as a string resource of that package. A service whose metadata fails
 * to parse or whose package is missing is logged and skipped, so the map simply lacks that entry.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Retrieves authenticator types from a device.
 */
class AuthenticatorTypesGetter {

    public Map<String, String> getAuthenticatorTypeToPackageNameMap(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // GET_META_DATA is required here so that loadXmlMetaData below can find the authenticator
        // metadata on each service.
        List<ResolveInfo> list = packageManager.queryIntentServices(
                new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT),
                PackageManager.GET_META_DATA);
        if (list == null) {
            Log.e("dpcsupport", "Unable to query authenticator types");
            // With a null query result, callers get an empty map, so enforce loops over nothing
            // and changes no setting.
            return Collections.emptyMap();
        }

        Map<String, String> map = new HashMap<>();
        for (ResolveInfo resolveInfo : list) {
            XmlResourceParser xmlParser = resolveInfo.serviceInfo.loadXmlMetaData(
                    packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            if (xmlParser != null) {
                try {
                    String packageName = resolveInfo.serviceInfo.packageName;
                    String accountType =
                            parseAccountType(packageManager, xmlParser, packageName);
                    // Keyed by account type, so if two packages declare the same type, the later
                    // one in the list wins; a null type from an unmatched document is stored as a
                    // null key.
                    map.put(accountType, packageName);
                } catch (IOException | XmlPullParserException e) {
                    Log.e("dpcsupport", "Unable to parse authenticator type", e);
                } catch (NameNotFoundException e) {
                    Log.e("dpcsupport", "Application does not exist", e);
                }
            }
        }

        return map;
    }

    private static String parseAccountType(PackageManager packageManager,
            XmlResourceParser xmlParser, String packageName)
                    throws IOException, XmlPullParserException, NameNotFoundException {

        // Skips every event except start tags; the first account-authenticator element decides the
        // result, and null is returned when none exists.
        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
            if (xmlParser.getName().equals("account-authenticator")) {
                // The authenticator's own package resources are needed so a reference to one of
                // its strings can resolve.
                Resources res = packageManager.getResourcesForApplication(packageName);
                AttributeSet attributeSet = Xml.asAttributeSet(xmlParser);
                return getResourceStringValue(res, attributeSet,
                        android.R.attr.accountType);
            }
        }

        return null;
    }

    private static String getResourceStringValue(Resources res, AttributeSet attrs,
            int attribute) {
        TypedArray typedArray = res.obtainAttributes(attrs, new int[] {attribute});
        try {
            CharSequence cs = null;
            TypedValue value = typedArray.peekValue(0);
            if (value != null && value.type == TypedValue.TYPE_STRING) {
                // A nonzero resourceId means the attribute pointed at a string resource, which is
                // looked up; otherwise the literal text is used, and non-string values yield null.
                if (value.resourceId != 0) {
                    cs = res.getString(value.resourceId);
                } else {
                    cs = value.string;
                }
            }
            return (cs != null) ? cs.toString() : null;
        } finally {
            // Recycling in finally releases the TypedArray even when the string lookup throws.
            typedArray.recycle();
        }
    }
}
