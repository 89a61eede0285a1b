/*
 * Binds the activity_playlist_add_content layout. inflate builds the tree, and bind gathers the
 * LinearLayout root, the ad container and the file list into final fields, throwing if a required
 * child is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;

public final class PlaylistAddContentBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind casts the root into this field instead of looking it up by id.
   */
  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final RelativeLayout rLayoutAdContainer;

  @NonNull
  public final RecyclerView rvAddFile;

  private PlaylistAddContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llContent, @NonNull RelativeLayout rLayoutAdContainer,
      @NonNull RecyclerView rvAddFile) {
    this.rootView = rootView;
    this.llContent = llContent;
    this.rLayoutAdContainer = rLayoutAdContainer;
    this.rvAddFile = rvAddFile;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistAddContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistAddContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params; the view is added on the next lines, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_playlist_add_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistAddContentBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, for the error message.
    int id;
    // The root cast runs before any id is assigned, so a root of the wrong type fails with
    // ClassCastException. After it, a missing r_layout_ad_container is reported before rv_add_file
    // is even searched.
    missingId: {
      LinearLayout llContent = (LinearLayout) rootView;

      id = R.id.r_layout_ad_container;
      RelativeLayout rLayoutAdContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rLayoutAdContainer == null) {
        break missingId;
      }

      id = R.id.rv_add_file;
      RecyclerView rvAddFile = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvAddFile == null) {
        break missingId;
      }

      return new PlaylistAddContentBinding((LinearLayout) rootView, llContent, rLayoutAdContainer,
          rvAddFile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
