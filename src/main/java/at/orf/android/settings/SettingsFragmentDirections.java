/*
 * Creates the navigation actions that leave the settings screen. One goes to the web view with a
 * title and url, and one goes to push topics with a title and an optional topic. Both wrap their
 * Bundle in the private Action, which returns the id and Bundle it was given.
 */
package at.orf.android.settings;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import at.orf.android.R;
import at.orf.android.push.models.PushTopic;

/**
 * The actions of settings_dest, as Safe Args would generate them.
 */
public class SettingsFragmentDirections {
  private SettingsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSettingsDestToWebviewDest(@NonNull String title, @NonNull String url) {
    Bundle arguments = new Bundle();
    arguments.putString("title", title);
    // Both values are put as given; nothing here checks them for null.
    arguments.putString("url", url);
    return new Action(R.id.action_settings_dest_to_webview_dest, arguments);
  }

  @NonNull
  public static NavDirections actionSettingsDestToPushDest(@NonNull String title, @Nullable PushTopic topic) {
    Bundle arguments = new Bundle();
    arguments.putString("title", title);
    // A null topic is still stored under its key, which PushTopicsFragmentArgs.fromBundle accepts
    // because it checks only that the key exists.
    arguments.putParcelable("topic", (Parcelable) topic);
    return new Action(R.id.action_settings_dest_to_push_dest, arguments);
  }

  private static class Action implements NavDirections {
    private final int actionId;
    private final Bundle arguments;

    Action(int actionId, Bundle arguments) {
      this.actionId = actionId;
      this.arguments = arguments;
    }

    @Override
    public int getActionId() {
      return actionId;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      // Returns the same Bundle on each call, not a copy.
      return arguments;
    }
  }
}
