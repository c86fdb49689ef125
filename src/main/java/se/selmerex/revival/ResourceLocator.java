/*
 * Looks up resource ids by name and type at run time through Resources.getIdentifier, instead of
 * through compile-time R constants. Each nested class fixes the type string for one kind of
 * resource, and the getString and color helpers turn the ids into values.
 */
package se.selmerex.revival;

import android.content.Context;
import androidx.annotation.NonNull;

// This class provides shorthand methods for non-compile time references
// to resources
public class ResourceLocator {
  private ResourceLocator() { }

  // Generic locator
  public static synchronized int get(Context context,String name,String className) {
    int id = 0;

    try {
      id = context.getResources().getIdentifier(name, className, context.getPackageName());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return id;
  }

  // String resources
  public static String getString(String name) {
    // Uses the context stored in RevivalApplication.onCreate, so it works only after the
    // application has been created.
    return getString(RevivalApplication.getContext(),name);
  }

  /**
   * An unknown name yields id 0, and Context.getString then throws Resources.NotFoundException
   * rather than returning null.
   */
  @NonNull
  public static String getString(Context context,String name) {
    return string.getString(context, name);
  }

  public static String getString(Context context,int id) {
    return string.getString(context, id);
  }

  // Layout resources
  public static class layout {
    private layout() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"layout");
    }
  }

  // Color resources
  public static class color {
    private color() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"color");
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context,String name) {
      int colorValue;

      // From Marshmallow on, the two-argument getColor is used with a null theme; older releases
      // only offer the one-argument form.
      if (Compability.isMarshmallowOrLater())
        colorValue = context.getResources().getColor(get(context, name), null);
      else
        colorValue = context.getResources().getColor(get(context, name));

      return colorValue;
    }
  }

  // Menu resources
  public static class menu {
    private menu() {}

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"menu");
    }
  }

  // Drawable resources
  public static class drawable {
    private drawable() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"drawable");
    }
  }

  // String resources
  public static class string {
    private string() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"string");
    }

    public static String getString(Context context,String name) {
      return context.getString(get(context,name));
    }

    public static String getString(Context context,int id) {
      return context.getResources().getString(id);
    }
  }

  // Resource ID's
  public static class id {
    private id() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"id");
    }
  }

  // Raw resources
  public static class raw {
    private raw() { }

    public static int get(Context context,String name) {
      return ResourceLocator.get(context, name,"raw");
    }
  }
}
