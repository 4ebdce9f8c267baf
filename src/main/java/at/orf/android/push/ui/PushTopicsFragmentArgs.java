/*
 * Reads the arguments of the push topics screen from a navigation Bundle. fromBundle fills a
 * private map and throws IllegalArgumentException when a key is absent. The two getters read their
 * values from that map.
 */
package at.orf.android.push.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import at.orf.android.push.models.PushTopic;

import java.util.HashMap;

/**
 * Typed wrapper over the required keys "title" and "topic" (nullable) of push_dest.
 */
public class PushTopicsFragmentArgs implements NavArgs {
  /**
   * Filled only by fromBundle.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Private, so instances come only from fromBundle.
   */
  private PushTopicsFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static PushTopicsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PushTopicsFragmentArgs __result = new PushTopicsFragmentArgs();
    // Sets the class loader so that getParcelable can rebuild the PushTopic stored in the Bundle.
    bundle.setClassLoader(PushTopicsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("title")) {
      __result.arguments.put("title", bundle.getString("title"));
    } else {
      throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("topic")) {
      // The key must exist but may hold null; getTopic then returns null.
      __result.arguments.put("topic", (PushTopic) bundle.getParcelable("topic"));
    } else {
      throw new IllegalArgumentException("Required argument \"topic\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @Nullable
  public PushTopic getTopic() {
    return (PushTopic) arguments.get("topic");
  }
}
