/*
 * Reads the info screen's argument from a navigation Bundle: fromBundle copies currentSong into
 * the map, or null when the key is absent, and getCurrentSong casts it back.
 */
package at.orf.android.player;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import at.orf.android.models.CurrentSong;

import java.util.HashMap;

/**
 * Typed wrapper over a raw map holding the optional key "currentSong" (default null).
 */
public class InfoFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private InfoFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static InfoFragmentArgs fromBundle(@NonNull Bundle bundle) {
    InfoFragmentArgs __result = new InfoFragmentArgs();
    // Sets the class loader so the bundle can rebuild the app's CurrentSong class when it is read.
    bundle.setClassLoader(InfoFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("currentSong")) {
      CurrentSong currentSong;
      // An unchecked cast: a value of another type under this key throws ClassCastException here.
      currentSong = (CurrentSong) bundle.get("currentSong");
      __result.arguments.put("currentSong", currentSong);
    } else {
      __result.arguments.put("currentSong", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public CurrentSong getCurrentSong() {
    return (CurrentSong) arguments.get("currentSong");
  }
}
