/*
 * Binds fragment_downloading to typed fields. inflate builds the view tree, adds it to a parent
 * when asked and passes the root to bind. bind finds the download list and the ad container by id
 * and throws if either is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selravik.box.R;

/**
 * Holds the views of fragment_downloading: the download list and the ad container.
 */
public final class FragmentDownloadingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView downloadList;

  @NonNull
  public final FrameLayout adContainer;

  private FragmentDownloadingBinding(@NonNull LinearLayout rootView, @NonNull ListView downloadList,
      @NonNull FrameLayout adContainer) {
    this.rootView = rootView;
    this.downloadList = downloadList;
    this.adContainer = adContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added by hand, so bind always receives the
    // layout's own root, even when attaching.
    View root = inflater.inflate(R.layout.fragment_downloading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadingBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the first view that was not found;
    // the lines after this block put that name in the error.
    missingId: {
      id = R.id.download_list;
      ListView downloadList = ViewBindings.findChildViewById(rootView, id);
      if (downloadList == null) {
        break missingId;
      }

      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      // Reached only when both views were found; the root is cast to the layout's LinearLayout.
      return new FragmentDownloadingBinding((LinearLayout) rootView, downloadList, adContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
