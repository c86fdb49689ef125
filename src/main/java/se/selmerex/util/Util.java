package se.selmerex.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Static helpers shared by the engine, the plugins and the UI.
 */
public final class Util {
    /** Milliseconds between 1601-01-01 (Windows FILETIME epoch) and 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET_MS = 11644473600000L;

    private Util() {
    }

    // Strings and numbers

    public static boolean booleanFromString(String value, boolean defaultValue) {
        if (value != null) {
            value = value.trim();
            if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")) {
                return true;
            }
            if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")) {
                return false;
            }
        }
        return defaultValue;
    }

    /** Parses a hexadecimal checksum ("0x" allowed); 0 if it is not one. */
    public static long hexStringToLong(String value) {
        try {
            value = value.trim();
            if (value.startsWith("0x") || value.startsWith("0X")) {
                value = value.substring(2);
            }
            return Long.parseUnsignedLong(value, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /** "HH:MM" as milliseconds since midnight, -1 on bad input. */
    public static long hourMinuteToLong(String value) {
        try {
            String[] parts = value.trim().split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (parts.length == 2 && hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
                return (hour * 60L + minute) * 60000L;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static long unixTimeToWindowsFileTime(long unixTimeMs) {
        return (unixTimeMs + FILETIME_EPOCH_OFFSET_MS) * 10000L;
    }

    public static long windowsFileTimeToUnixTime(long fileTime) {
        return fileTime / 10000L - FILETIME_EPOCH_OFFSET_MS;
    }

    public static String ISO8601DateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date ISO8601StringToDate(String value) throws DatatypeConfigurationException {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar().getTime();
    }

    /**
     * Converts between B, KB, MB and GB (1024 based). Codes: 0 B-KB, 1 B-MB, 2 B-GB, 3 KB-B, 4 KB-MB, 5 KB-GB,
     * 6 MB-B, 7 MB-KB, 8 MB-GB, 9 GB-B, 10 GB-KB, 11 GB-MB.
     */
    public static double convertUnitFrom(int conversion, long value) {
        int from = conversion / 3;
        int to = conversion % 3;
        if (to >= from) {
            to++;
        }
        return value * Math.pow(1024, from - to);
    }

    /** The smallest power of two not below value (nominal card sizes). */
    public static int getNextPowersOfTwo(int value) {
        int power = 1;
        while (power < value) {
            power <<= 1;
        }
        return power;
    }

    /** An IPv4 address held little-endian in an int (WifiInfo, DhcpInfo) as a dotted quad. */
    public static String IpAddressFromInt(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
    }

    public static String RemoveUriScheme(String uri) {
        int i = uri.indexOf("://");
        return i < 0 ? uri : uri.substring(i + 3);
    }

    public static String combinePath(String path, String name) {
        if (path == null || path.length() == 0) {
            return name;
        }
        if (name == null || name.length() == 0) {
            return path;
        }
        return path.replaceAll("/+$", "") + "/" + name.replaceAll("^/+", "");
    }

    public static String[] getTokens(String value, String delimiters) {
        return Collections.list(new StringTokenizer(value, delimiters)).toArray(new String[0]);
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static boolean isRecordFound(List<String> list, String record) {
        return list != null && list.contains(record);
    }

    public static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public static byte[] utf8FromString(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Upper-case canonical form, "" for null. */
    public static String stringFromUUID(UUID uuid) {
        return uuid == null ? "" : uuid.toString().toUpperCase(Locale.US);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String buildXmlFromResult(int code, String text) {
        return "<result code=\"" + code + "\">" + Xml.convertXmlEntities(text == null ? "" : text) + "</result>";
    }

    public static String buildXmlFromResult(boolean success) {
        return success ? buildXmlFromResult(1, "Ok") : buildXmlFromResult(-1, "Failed");
    }

    // Streams and files

    /** The CRC32 (unsigned) of the rest of the stream, which is closed; 0 if it can not be read. */
    public static long crc32FromInputStream(InputStream stream) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = stream.read(buffer)) > 0) {
                crc.update(buffer, 0, read);
            }
            stream.close();
        } catch (IOException e) {
            return 0;
        }
        return crc.getValue();
    }

    public static String stringFromInputStream(InputStream stream, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(charsetName);
    }

    /** A GUID of a binary SMS: two big-endian longs (most, then least significant bits). */
    public static UUID uuidFromInputStream(DataInputStream stream) throws IOException {
        return new UUID(stream.readLong(), stream.readLong());
    }

    public static String utf8StringFromInputStream(DataInputStream stream) throws IOException {
        return stream.readUTF();
    }

    public static BufferedReader readFileForInput(String path) throws IOException {
        return new BufferedReader(new FileReader(path));
    }

    public static long readFileForLong(String path) throws IOException {
        try (BufferedReader reader = readFileForInput(path)) {
            return Long.parseLong(reader.readLine().trim());
        }
    }

    public static BufferedReader execCommandForInput(String command) throws IOException {
        return new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(command).getInputStream()));
    }

    public static BufferedReader execCommandForInput(String[] command) throws IOException {
        return new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(command).getInputStream()));
    }

    /** A removable storage volume (its app directory), or null when there is none. */
    public static File getExternalSDCard(Context context) {
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return dir;
            }
        }
        return null;
    }

    /** The certificate chain of an asset (Sony's signing certificate). */
    public static CertPath getSonySignedCertificate(Context context, String assetName) throws IOException, CertificateException {
        try (InputStream in = context.getAssets().open(assetName)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return factory.generateCertPath(Collections.singletonList(factory.generateCertificate(in)));
        }
    }

    // Packages

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static PackageInfo getPackageInfoFromApkFile(Context context, String path) {
        try {
            return context.getPackageManager().getPackageArchiveInfo(path, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getApplicationIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** versionName of a package (null = this app), "" if unknown. */
    public static String getApplicationVersion(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName == null ? context.getPackageName() : packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** versionCode of a package (null = this app), 0 if unknown. */
    public static int getApplicationVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName == null ? context.getPackageName() : packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static Intent getMainActivityAsIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void launchMainActivity(Context context, String packageName) {
        Intent intent = getMainActivityAsIntent(context, packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void addAppShortcutToHome(Context context, String packageName) {
        Intent intent = getMainActivityAsIntent(context, packageName);
        if (intent != null) {
            String label = getApplicationLabel(context, packageName);
            ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, packageName)
                    .setShortLabel(label == null ? packageName : label).setIntent(intent).build(), null);
        }
    }

    /** Packages un-hidden on wipe: Google's. */
    public static List<String> getGoogleSystemApplications() {
        return Arrays.asList("com.google.android.apps.photos", "com.google.android.apps.maps",
                "com.android.chrome", "com.google.android.youtube");
    }

    /** Packages un-hidden on wipe: the others that can be hidden. */
    public static List<String> getHiddenApplicationsList() {
        return Arrays.asList("com.facebook.katana", "com.facebook.orca", "com.linkedin.android",
                "com.twitter.android", "com.whatsapp", "com.skype.raider");
    }

    // Device state

    public static boolean IsPasscodePresent(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return Build.VERSION.SDK_INT >= 23 ? km.isDeviceSecure() : km.isKeyguardSecure();
    }

    public static boolean isKeyguardActive(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static boolean isKeyguardSecureWithPinOrPassword(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk" }) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeviceATablet(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
    }

    /** Whether NFC provisioning values (ui.DeviceOwner) are stored. */
    public static boolean isNfcPreferenceFound(Context context) {
        String url = context.getSharedPreferences("nfcprovisioning", Context.MODE_PRIVATE).getString("apkurl", null);
        return url != null && url.length() > 0;
    }

    /** Whether this app's process is in the foreground, i.e. one of its screens is shown. */
    public static boolean isRevivalUIShowing(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** Whether other profiles exist on the device that this app is installed in. */
    public static boolean hasWorkProfilesAssociatedWithSelf(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return !context.getSystemService(CrossProfileApps.class).getTargetUserProfiles().isEmpty();
        }
        return ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserProfiles().size() > 1;
    }

    public static boolean supportsPhoneStateButNotGranted(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    // Images

    public static byte[] getDrawableAsByteArray(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getDrawableAsBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The drawable's own bitmap, or the drawable drawn at its intrinsic size (vector and adaptive icons). */
    public static Bitmap getDrawableAsBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getDrawableFromByteArray(Context context, byte[] data) {
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
