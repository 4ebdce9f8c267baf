package at.orf.android.ondemand.ui;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import at.orf.android.R;

/**
 * The actions of on_demand_dest, as Safe Args would generate them.
 */
public class OnDemandFragmentDirections {
  private OnDemandFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionOnDemandDestToSearchDest() {
    // The action id must be an action of on_demand_dest in the graph, or navigating throws.
    return new ActionOnlyNavDirections(R.id.action_on_demand_dest_to_search_dest);
  }
}
