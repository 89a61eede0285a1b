/*
 * Binds the activity_setting_between_time layout: a LinearLayout root holding an ad container and
 * a RecyclerView. inflate creates the tree, and bind finds both children by id. If a child is
 * absent, bind throws NullPointerException carrying the resource name of the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;

public final class SettingBetweenTimeBinding {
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
  public final RecyclerView rvBetweenTime;

  private SettingBetweenTimeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llContent, @NonNull RelativeLayout rLayoutAdContainer,
      @NonNull RecyclerView rvBetweenTime) {
    this.rootView = rootView;
    this.llContent = llContent;
    this.rLayoutAdContainer = rLayoutAdContainer;
    this.rvBetweenTime = rvBetweenTime;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBetweenTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingBetweenTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params; the view is added on the next lines, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_setting_between_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBetweenTimeBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, for the error message.
    int id;
    // The two lookups run in order. If r_layout_ad_container is missing, the block breaks before
    // rv_between_time is searched.
    missingId: {
      LinearLayout llContent = (LinearLayout) rootView;

      id = R.id.r_layout_ad_container;
      RelativeLayout rLayoutAdContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rLayoutAdContainer == null) {
        break missingId;
      }

      id = R.id.rv_between_time;
      RecyclerView rvBetweenTime = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvBetweenTime == null) {
        break missingId;
      }

      return new SettingBetweenTimeBinding((LinearLayout) rootView, llContent, rLayoutAdContainer,
          rvBetweenTime);
    }
    // Reached only through a break, with id equal to r_layout_ad_container or rv_between_time.
    // getResourceName gives that id's full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
