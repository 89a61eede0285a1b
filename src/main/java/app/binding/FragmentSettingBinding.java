/*
 * Binds fragment_setting, whose root view is the RecyclerView itself, so this class needs no child
 * lookups or missing-view checks.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;

/**
 * Holds the views of fragment_setting, whose root is the settings list itself.
 */
public final class FragmentSettingBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentSettingBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The same inflated view fills both fields. The casts fail if the layout root is not a
    // RecyclerView.
    return new FragmentSettingBinding((RecyclerView) root, (RecyclerView) root);
  }
}
