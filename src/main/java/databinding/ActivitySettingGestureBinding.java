/*
 * Inflates activity_setting_gesture without a parent. It wraps the root, which must be a
 * LinearLayout, with its required recycler_view child and fails at once if either does not hold.
 * The caller attaches getRoot to a window or container itself.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;

/**
 * Holds the views of activity_setting_gesture.
 */
public final class ActivitySettingGestureBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivitySettingGestureBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingGestureBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and attach false: the root is returned detached.
    View root = inflater.inflate(R.layout.activity_setting_gesture, null, false);
    RecyclerView recyclerView = ViewBindings.findChildViewById(root, R.id.recycler_view);
    // A layout without recycler_view fails here with that id's resource name, instead of leaving a
    // null field.
    if (recyclerView == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(root.getResources().getResourceName(R.id.recycler_view)));
    }
    // The cast throws if the layout's root is not a LinearLayout.
    return new ActivitySettingGestureBinding((LinearLayout) root, recyclerView);
  }
}
