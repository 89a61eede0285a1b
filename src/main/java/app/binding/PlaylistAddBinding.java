/*
 * Binds the activity_playlist_add layout, whose root is a LinearLayout. inflate builds the tree,
 * and bind finds the playlist text field and the ad container by id, throwing if either is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;

public final class PlaylistAddBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etPlaylist;

  /**
   * Same object as rootView: bind casts the root into this field instead of looking it up by id.
   */
  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final RelativeLayout rLayoutAdContainer;

  private PlaylistAddBinding(@NonNull LinearLayout rootView, @NonNull EditText etPlaylist,
      @NonNull LinearLayout llContent, @NonNull RelativeLayout rLayoutAdContainer) {
    this.rootView = rootView;
    this.etPlaylist = etPlaylist;
    this.llContent = llContent;
    this.rLayoutAdContainer = rLayoutAdContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params; the view is added on the next lines, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_playlist_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistAddBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, for the error message.
    int id;
    // A failed lookup skips the return and jumps to the throw. id still holds the id that failed,
    // so the message names et_playlist or r_layout_ad_container.
    missingId: {
      id = R.id.et_playlist;
      EditText etPlaylist = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (etPlaylist == null) {
        break missingId;
      }

      LinearLayout llContent = (LinearLayout) rootView;

      id = R.id.r_layout_ad_container;
      RelativeLayout rLayoutAdContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rLayoutAdContainer == null) {
        break missingId;
      }

      return new PlaylistAddBinding((LinearLayout) rootView, etPlaylist, llContent,
          rLayoutAdContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
