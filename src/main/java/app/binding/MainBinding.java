/*
 * Binds the activity_main layout, whose root must be a FrameLayout. inflate builds the view tree,
 * and bind finds twelve required descendants by id and stores them in final non-null fields beside
 * the root. bind throws on the first child it cannot find, so a returned MainBinding has every
 * view present. Callers reach the views through the fields and the root through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selravik.box.R;
import androidx.viewbinding.ViewBindings;

public final class MainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final ImageView ivCenter;

  @NonNull
  public final ImageView ivLeft;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final RelativeLayout rLayoutOperation;

  /**
   * Found by the id root_layout, so it is a descendant RelativeLayout and not the FrameLayout that
   * getRoot returns.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final RelativeLayout tutorial;

  @NonNull
  public final TextView tvDone;

  @NonNull
  public final View vDivider;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Declared after viewPager, but bind looks it up last and passes it last to the constructor,
   * after viewPagerContent.
   */
  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final ViewPager2 viewPagerContent;

  /**
   * viewPager and viewPagerContent share the type ViewPager2. Swapping them in the call in bind
   * would still compile, but each field would then hold the other view.
   */
  private MainBinding(@NonNull FrameLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull ImageView ivCenter,
      @NonNull ImageView ivLeft, @NonNull ImageView ivRight,
      @NonNull RelativeLayout rLayoutOperation, @NonNull RelativeLayout rootLayout,
      @NonNull RelativeLayout tutorial, @NonNull TextView tvDone, @NonNull View vDivider,
      @NonNull ViewPager2 viewPager, @NonNull ViewPager2 viewPagerContent,
      @NonNull FrameLayout adContainer) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.ivCenter = ivCenter;
    this.ivLeft = ivLeft;
    this.ivRight = ivRight;
    this.rLayoutOperation = rLayoutOperation;
    this.rootLayout = rootLayout;
    this.tutorial = tutorial;
    this.tvDone = tvDone;
    this.vDivider = vDivider;
    this.viewPager = viewPager;
    this.viewPagerContent = viewPagerContent;
    this.adContainer = adContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets parent only to build suitable layout params; the view is added on the next
    // line. parent must therefore be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, for the error message.
    int id;
    // Lookups run in a fixed order, each one setting id first. The first null result breaks to the
    // throw below with that id, and the remaining views are not searched.
    missingId: {
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.iv_center;
      ImageView ivCenter = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivCenter == null) {
        break missingId;
      }

      id = R.id.iv_left;
      ImageView ivLeft = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivLeft == null) {
        break missingId;
      }

      id = R.id.iv_right;
      ImageView ivRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.r_layout_operation;
      RelativeLayout rLayoutOperation = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rLayoutOperation == null) {
        break missingId;
      }

      id = R.id.root_layout;
      RelativeLayout rootLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.tutorial;
      RelativeLayout tutorial = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (tutorial == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TextView tvDone = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDone == null) {
        break missingId;
      }

      id = R.id.v_divider;
      // Kept as a plain View, so no cast is applied and a view of any type with this id is
      // accepted.
      View vDivider = ViewBindings.findChildViewById(rootView, id);
      if (vDivider == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.view_pager_content;
      ViewPager2 viewPagerContent = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (viewPagerContent == null) {
        break missingId;
      }

      id = R.id.ad_container;
      FrameLayout adContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after every lookup succeeds. A root of another type
      // fails here with ClassCastException, not with the missing-view error.
      return new MainBinding((FrameLayout) rootView, bottomNavigation, ivCenter, ivLeft, ivRight,
          rLayoutOperation, rootLayout, tutorial, tvDone, vDivider, viewPager, viewPagerContent,
          adContainer);
    }
    // Reached only through a break. getResourceName expands the failed id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
