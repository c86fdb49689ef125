/*
 * Stand-in for the SDK 36 class that Robolectric 4.18's ShadowWallpaperManager names in its method signatures;
 * android-all 15 lacks it, so without it WallpaperManager cannot be loaded on SDK 35 (robolectric#11520).
 */
package android.app.wallpaper;

/**
 * Needs no members: only the class name has to resolve.
 */
public final class WallpaperDescription {
}
