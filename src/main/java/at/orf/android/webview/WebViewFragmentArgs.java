/*
 * Reads the navigation arguments "title" and "url" from a Bundle into a private map and returns
 * them as strings. fromBundle is the only way to build one, since the constructor is private. It
 * checks both keys and throws before returning if either is absent, so the getters only ever read
 * a filled map.
 */
package at.orf.android.webview;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Typed wrapper over the required keys "title" and "url" of webview_dest.
 */
public class WebViewFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private WebViewFragmentArgs() {
  }

  /**
   * A key that is present with a null value is stored as null: containsKey, not the value, decides
   * whether the bundle is accepted.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static WebViewFragmentArgs fromBundle(@NonNull Bundle bundle) {
    WebViewFragmentArgs __result = new WebViewFragmentArgs();
    bundle.setClassLoader(WebViewFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("title")) {
      __result.arguments.put("title", bundle.getString("title"));
    } else {
      throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("url")) {
      __result.arguments.put("url", bundle.getString("url"));
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @NonNull
  public String getUrl() {
    return (String) arguments.get("url");
  }
}
