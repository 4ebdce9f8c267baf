/*
 * Builds the navigation actions that lead away from the more screen. Each method returns the
 * NavDirections to pass to NavController.navigate: actions without arguments are an
 * ActionOnlyNavDirections around the action id, while the push topics action also carries a title
 * and an optional topic. The class only holds static factories and cannot be instantiated.
 */
package at.orf.android.more.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import at.orf.android.R;
import at.orf.android.push.models.PushTopic;

import java.util.HashMap;

/**
 * The actions of more_dest, as Safe Args would generate them.
 */
public class MoreFragmentDirections {
  private MoreFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMoreDestToTrafficMapFragment() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_trafficMapFragment);
  }

  @NonNull
  public static NavDirections actionMoreDestToAlarmFragment() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_alarmFragment);
  }

  @NonNull
  public static NavDirections actionMoreDestToSleepTimerDest() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_sleep_timer_dest);
  }

  /**
   * title must not be null, or the constructor throws IllegalArgumentException; topic may be null
   * and is then passed on as a null entry.
   */
  @NonNull
  public static ActionMoreDestToPushTopicsFragment actionMoreDestToPushTopicsFragment(
      @NonNull String title, @Nullable PushTopic topic) {
    return new ActionMoreDestToPushTopicsFragment(title, topic);
  }

  @NonNull
  public static NavDirections actionMoreDestToFavoritesFragment() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_favoritesFragment);
  }

  @NonNull
  public static NavDirections actionMoreDestToMessageToOe3Fragment() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_messageToOe3Fragment);
  }

  @NonNull
  public static NavDirections actionMoreDestToAboutDest() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_about_dest);
  }

  @NonNull
  public static NavDirections actionMoreDestToPodcastsFragment() {
    return new ActionOnlyNavDirections(R.id.action_more_dest_to_podcastsFragment);
  }

  /**
   * The keys must match the argument names of push_dest in the navigation graph.
   */
  public static class ActionMoreDestToPushTopicsFragment implements NavDirections {
    /**
     * Raw map from argument name to value, filled once in the constructor and copied into a new
     * Bundle on each getArguments call.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionMoreDestToPushTopicsFragment(@NonNull String title, @Nullable PushTopic topic) {
      // Checked at runtime because Java callers can pass null despite @NonNull.
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
      // Stored even when null, so the topic key is always present in the arguments.
      this.arguments.put("topic", topic);
    }

    @Override
    public int getActionId() {
      return R.id.action_more_dest_to_pushTopicsFragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putString("title", (String) arguments.get("title"));
      // The topic is cast to Parcelable, so a PushTopic must implement it; a null topic is written
      // as a null entry under topic.
      __result.putParcelable("topic", (Parcelable) arguments.get("topic"));
      return __result;
    }
  }
}
