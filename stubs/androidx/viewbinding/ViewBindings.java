// Stand-in for androidx.viewbinding.ViewBindings (the viewbinding library is not served): looks a view up by id.
package androidx.viewbinding;

import android.view.View;

public final class ViewBindings {

    private ViewBindings() {
    }

    public static <T extends View> T findChildViewById(View rootView, int id) {
        return rootView.findViewById(id);
    }
}
