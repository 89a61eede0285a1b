/*
 * Gives typed access to the views of the activity_contenttoplaylist layout. inflate builds the
 * view tree and passes its root to bind. bind finds each required child by id, casts it to its
 * expected type and hands all of them to the private constructor. Each field is final and
 * non-null, so callers read views from the fields. If a required child is missing, bind throws
 * instead of returning a partly filled object.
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
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;
import com.selravik.box.customize.RecycleExceptionImageView;

public final class ContentToPlaylistBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etPlaylistName;

  @NonNull
  public final RecycleExceptionImageView ivPlaylistMark;

  @NonNull
  public final RecycleExceptionImageView ivSelect;

  /**
   * Not looked up by id: bind casts the root itself to LinearLayout and stores it here, so it is
   * the same object as rootView.
   */
  @NonNull
  public final LinearLayout llContainer;

  @NonNull
  public final RelativeLayout rLayoutAdContainer;

  @NonNull
  public final RecyclerView rvContenttoplaylist;

  @NonNull
  public final View vRight;

  private ContentToPlaylistBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etPlaylistName, @NonNull RecycleExceptionImageView ivPlaylistMark,
      @NonNull RecycleExceptionImageView ivSelect, @NonNull LinearLayout llContainer,
      @NonNull RelativeLayout rLayoutAdContainer, @NonNull RecyclerView rvContenttoplaylist,
      @NonNull View vRight) {
    this.rootView = rootView;
    this.etPlaylistName = etPlaylistName;
    this.ivPlaylistMark = ivPlaylistMark;
    this.ivSelect = ivSelect;
    this.llContainer = llContainer;
    this.rLayoutAdContainer = rLayoutAdContainer;
    this.rvContenttoplaylist = rvContenttoplaylist;
    this.vRight = vRight;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentToPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentToPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params suited to
    // parent without adding the view. The next lines do the attaching, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_contenttoplaylist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentToPlaylistBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, for the error message.
    int id;
    // Each step sets id before searching. A null result breaks out of this labelled block to the
    // throw below, so the error names the first missing view in this order and later ids are never
    // searched.
    missingId: {
      id = R.id.et_playlist_name;
      // A view that has this id but a different type fails the cast with ClassCastException, not
      // with the missing-view error.
      EditText etPlaylistName = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (etPlaylistName == null) {
        break missingId;
      }

      id = R.id.iv_playlist_mark;
      RecycleExceptionImageView ivPlaylistMark =
          (RecycleExceptionImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivPlaylistMark == null) {
        break missingId;
      }

      id = R.id.iv_select;
      RecycleExceptionImageView ivSelect = (RecycleExceptionImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivSelect == null) {
        break missingId;
      }

      LinearLayout llContainer = (LinearLayout) rootView;

      id = R.id.r_layout_ad_container;
      RelativeLayout rLayoutAdContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rLayoutAdContainer == null) {
        break missingId;
      }

      id = R.id.rv_contenttoplaylist;
      RecyclerView rvContenttoplaylist = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvContenttoplaylist == null) {
        break missingId;
      }

      id = R.id.v_right;
      View vRight = ViewBindings.findChildViewById(rootView, id);
      if (vRight == null) {
        break missingId;
      }

      return new ContentToPlaylistBinding((LinearLayout) rootView, etPlaylistName, ivPlaylistMark,
          ivSelect, llContainer, rLayoutAdContainer, rvContenttoplaylist, vRight);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // ends in id/iv_select when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
