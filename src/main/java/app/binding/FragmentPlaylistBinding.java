/*
 * Binds fragment_playlist to typed fields. inflate builds the tree, adds it to the parent when
 * asked and hands the root to bind. bind looks up the search bar, the add button and the recycler
 * view in that order, and throws a NullPointerException naming the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;

/**
 * Holds the views of fragment_playlist: the search bar, the add button and the playlist list.
 */
public final class FragmentPlaylistBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is typed as a plain View, so any widget with the search_bar id satisfies the lookup.
   */
  @NonNull
  public final View searchBar;

  @NonNull
  public final TextView addButton;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentPlaylistBinding(@NonNull LinearLayout rootView, @NonNull View searchBar,
      @NonNull TextView addButton, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.searchBar = searchBar;
    this.addButton = addButton;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added by hand, so bind gets the layout root rather
    // than the parent.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup assigns id first, so a break jumps past the return with id still naming the
    // missing view. For example, if the first two views are found, it names recycler_view.
    missingId: {
      id = R.id.search_bar;
      View searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.add_button;
      TextView addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast on the assumption that it is a LinearLayout.
      return new FragmentPlaylistBinding((LinearLayout) rootView, searchBar, addButton,
          recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
