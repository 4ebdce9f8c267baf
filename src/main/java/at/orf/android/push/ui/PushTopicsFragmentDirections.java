/*
 * Creates the navigation actions that leave the push topics screen. One reopens push_dest with a
 * new title and topic. The other goes to the last push message and carries no arguments. Actions
 * with arguments are wrapped in the private Action, which hands back the id and Bundle it was
 * given.
 */
package at.orf.android.push.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import at.orf.android.R;
import at.orf.android.push.models.PushTopic;

/**
 * The actions of push_dest, as Safe Args would generate them.
 */
public class PushTopicsFragmentDirections {
  private PushTopicsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPushDestSelf(@NonNull String title, @Nullable PushTopic topic) {
    Bundle arguments = new Bundle();
    arguments.putString("title", title);
    // A null topic is still stored under the "topic" key, which PushTopicsFragmentArgs.fromBundle
    // accepts because it checks only that the key exists.
    arguments.putParcelable("topic", (Parcelable) topic);
    return new Action(R.id.action_push_dest_self, arguments);
  }

  @NonNull
  public static NavDirections actionPushDestToLastPushMessageDesc() {
    // ActionOnlyNavDirections supplies an empty Bundle as its arguments.
    return new ActionOnlyNavDirections(R.id.action_push_dest_to_last_push_message_desc);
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
