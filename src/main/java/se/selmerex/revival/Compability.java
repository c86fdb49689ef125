/*
 * Static checks of the running platform, with no state. Each version check compares
 * Build.VERSION.SDK_INT with a Build.VERSION_CODES constant and is true on that release and on
 * every later one. The manufacturer checks compare Build.MANUFACTURER case-insensitively, and the
 * two vendor checks add a probe for a system service or a firmware class.
 */
package se.selmerex.revival;

import android.content.Context;
import android.os.Build;

// Platform level and vendor API checks
public final class Compability {
  /**
   * Private so the class holds only static methods and cannot be instantiated.
   */
  private Compability() { }

  public static boolean isWallpaperManagerAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
  }

  public static boolean isDeviceAdminAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }

  public static boolean isGingerBreadOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
  }

  public static boolean isHoneycombOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean isIceCreamSandwichOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean isJellybeanMR1OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  public static boolean isJellybeanMR2OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isLollipopMR1OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isPieOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }

  public static boolean isQOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  public static boolean isROrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  public static boolean isSamsungDevice() {
    // Calling equalsIgnoreCase on the literal gives false rather than an exception when
    // MANUFACTURER is null.
    return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
  }

  // Samsung's enterprise API (android.app.enterprise) is served by the device's "enterprise_policy" service
  public static boolean isSamsungKnoxAvailable(Context context) {
    // The && short-circuits, so the service lookup runs only on a matching manufacturer; any
    // non-null service object counts as available.
    return isSamsungDevice() && context.getSystemService("enterprise_policy") != null;
  }

  // Sony's enterprise API comes with the device's firmware
  public static boolean isXperiaForBusinessAvailable() {
    if (!"sony".equalsIgnoreCase(Build.MANUFACTURER))
      return false;

    try {
      // Succeeds only when the class is present in the firmware; Class.forName also initialises
      // it.
      Class.forName("com.velnenor.enterprise.DevicePolicies");
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}
