/*
 * Carries one required String argument, keyed "area", for a navigation destination, and moves it
 * between a Bundle, a SavedStateHandle and this object. The two static readers fill a fresh
 * instance and throw IllegalArgumentException when the key is absent. The two writers copy the
 * value back out only if the key is present. Builder keeps its own map, and build copies it into a
 * new instance, so later setArea calls don't change instances already built. Equality and hashing
 * depend only on whether the key is present and on the area value.
 */
package at.orf.android.videonews.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VideoNewsFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; only "area" is ever put, and its value can be null when the
   * source held the key with a null value.
   */
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unused")
  private VideoNewsFragmentArgs() {
  }

  private VideoNewsFragmentArgs(HashMap argumentsMap) {
    arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static VideoNewsFragmentArgs fromBundle(
      @NonNull Bundle bundle) {
    VideoNewsFragmentArgs __result = new VideoNewsFragmentArgs();
    // The class loader is set before reading so the bundle can unparcel its stored values.
    bundle.setClassLoader(VideoNewsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("area")) {
      String area;
      area = bundle.getString("area");
      __result.arguments.put("area", area);
    } else {
      // Only an absent key throws; a key present with a null value passes the check above and is
      // stored as null.
      throw new IllegalArgumentException("Required argument \"area\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public static VideoNewsFragmentArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    VideoNewsFragmentArgs __result = new VideoNewsFragmentArgs();
    if (savedStateHandle.contains("area")) {
      String area;
      area = savedStateHandle.get("area");
      __result.arguments.put("area", area);
    } else {
      throw new IllegalArgumentException("Required argument \"area\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getArea() {
    return (String) arguments.get("area");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Presence is checked so an instance lacking the key yields an empty Bundle instead of an
    // explicit null entry.
    if (arguments.containsKey("area")) {
      String area = (String) arguments.get("area");
      __result.putString("area", area);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("area")) {
      String area = (String) arguments.get("area");
      __result.set("area", area);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    VideoNewsFragmentArgs that = (VideoNewsFragmentArgs) object;
    // Key presence is compared first because an instance mapping "area" to null and one lacking
    // the key both return null from getArea.
    if (arguments.containsKey("area") != that.arguments.containsKey("area")) {
      return false;
    }
    if (getArea() != null ? !getArea().equals(that.getArea()) : that.getArea() != null) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // With a null area the result is 31 * 1 + 0 = 31, the same value whether the key is missing or
    // mapped to null.
    result = 31 * result + (getArea() != null ? getArea().hashCode() : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "VideoNewsFragmentArgs{"
        + "area=" + getArea()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Entries are copied, so setArea on this builder leaves the original instance untouched.
     */
    public Builder(VideoNewsFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String area) {
      this.arguments.put("area", area);
    }

    @NonNull
    public VideoNewsFragmentArgs build() {
      VideoNewsFragmentArgs result = new VideoNewsFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setArea(@NonNull String area) {
      this.arguments.put("area", area);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getArea() {
      return (String) arguments.get("area");
    }
  }
}
