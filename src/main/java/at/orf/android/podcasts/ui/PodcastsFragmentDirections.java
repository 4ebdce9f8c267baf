/*
 * Builds the navigation action from the podcast list to the podcast detail screen. The factory
 * method checks feedUrl and stores it in a map together with spotifyUrl and info. getArguments
 * copies the three values into a new Bundle under the keys that PodcastDetailFragment reads.
 */
package at.orf.android.podcasts.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import at.orf.android.R;

import java.util.HashMap;

public class PodcastsFragmentDirections {
  /**
   * Private, so instances are made only through the static factory method.
   */
  private PodcastsFragmentDirections() {
  }

  @NonNull
  public static ActionPodcastsDestToPodcastsDetailDest actionPodcastsDestToPodcastsDetailDest(
      @NonNull String feedUrl, @Nullable String spotifyUrl, @Nullable String info) {
    return new ActionPodcastsDestToPodcastsDetailDest(feedUrl, spotifyUrl, info);
  }

  /**
   * The keys must match the argument names of podcasts_detail_dest in the navigation graph.
   */
  public static class ActionPodcastsDestToPodcastsDetailDest implements NavDirections {
    /**
     * A raw map, hence the unchecked warning on the constructor; every value is a String, and the
     * two optional ones may be null.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionPodcastsDestToPodcastsDetailDest(@NonNull String feedUrl,
        @Nullable String spotifyUrl, @Nullable String info) {
      // @NonNull is not checked at run time, so a null feedUrl from Java is rejected here instead
      // of failing later in the detail screen.
      if (feedUrl == null) {
        throw new IllegalArgumentException("Argument \"feedUrl\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("feedUrl", feedUrl);
      this.arguments.put("spotifyUrl", spotifyUrl);
      this.arguments.put("info", info);
    }

    @Override
    public int getActionId() {
      return R.id.action_podcasts_dest_to_podcasts_detail_dest;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is built on each call, so a caller that changes it does not change the stored
      // values.
      Bundle __result = new Bundle();
      __result.putString("feedUrl", (String) arguments.get("feedUrl"));
      // A null spotifyUrl or info is stored under its key as null, and getString returns null for
      // it on the detail side.
      __result.putString("spotifyUrl", (String) arguments.get("spotifyUrl"));
      __result.putString("info", (String) arguments.get("info"));
      return __result;
    }
  }
}
