/*
 * Base for the app's fragments. On attach it records the context and, when that context is a
 * BaseActivity, the hosting activity. Once the view exists it keeps the view as the root, looks up
 * the optional ad container and binds the host's toolbar. On each resume it moves the
 * application's shared ad view into this fragment's container and fades the root in. On pause it
 * empties the container and fades the root out. Subclasses can rely on host, context, toolbar and
 * titleView once these callbacks have run, and may override the back-key and refresh hooks.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.application.PremiumBoxApplication;

import app.browser2.AppUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Stays null when the attaching context is not a BaseActivity, so the getters below then
     * return null.
     */
    public BaseActivity host;
    protected BaseActivity getHostActivity() { return host; }
    /**
     * The cast assumes the host is a MainActivity; any other BaseActivity subclass raises
     * ClassCastException here.
     */
    protected MainActivity getMainActivity() { return (MainActivity) host; }
    protected Context context;
    protected View rootView;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected RelativeLayout adContainer;

    /**
     * Time in epoch milliseconds of the last back press that showed the exit toast. The starting 0
     * puts the first press outside the window, so it always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BaseActivity) {
            this.host = (BaseActivity) context;
        }
    }

    // 이전 프래그먼트 사라짐
    public void fadeOut() {
        // rootView is assigned only in onViewCreated, so a call made before the view exists does
        // nothing.
        if (rootView != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_fade_out);
            rootView.startAnimation(fadeOut);
        }
    }

    // 새로 전환된 프래그먼트가 나타남
    public void fadeIn() {
        if (rootView != null) {
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_fade_in);
            rootView.startAnimation(fadeIn);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // 기본적으로 모든 프래그먼트에서 옵션 메뉴를 사용 가능하도록 설정
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE); // 배경색을 하얀색으로 설정
        this.rootView = view;

        // Null when the layout has no ad container; attachAdView and onPause both check for that.
        adContainer = view.findViewById(R.id.r_layout_ad_container);

        bindToolbar();
    }

    public void bindToolbar(){
        // Reads the toolbar owned by the host activity, so every fragment that binds it shares the
        // same instance and title view.
        toolbar = getHostActivity().toolbar;
        titleView = toolbar.findViewById(R.id.toolbar_title);
    }

    public void onBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 2.5초 이내에 한번더 뒤로가기 버튼을 누를 시 종료
            final int DOUBLE_BACK_PRESS_THRESHOLD = 2500;
            // Example: a first press at 10000 ms stores 10000. A second press at 12000 gives 12500
            // > 12000, so the main activity finishes and the process exits. A second press at
            // 13000 instead shows the toast again and restarts the window from 13000.
            if (lastBackPressTime + DOUBLE_BACK_PRESS_THRESHOLD > System.currentTimeMillis()) {

                PremiumBoxApplication.getInstance().getMainActivity().finish();
                System.exit(0);

            } else {
                AppUtils.showToast(PremiumBoxApplication.getInstance(), PremiumBoxApplication.getInstance().getString(R.string.string_app_exit), Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    public void onResume() {
        super.onResume();
        // The ad is attached before the fade-in, so it appears as part of the faded view.
        attachAdView();
        fadeIn();
    }

    /** 현재 프래그먼트의 광고 뷰를 붙이기 */
    protected void attachAdView() {
        if (PremiumBoxApplication.getInstance().getMainActivity() == null) {
            return;
        }

        if (PremiumBoxApplication.getInstance().startupHelper.getAdView() == null || adContainer == null)
            return;

        ViewParent parentView = PremiumBoxApplication.getInstance().startupHelper.getAdView().getParent();
        // A view can have only one parent, so while another container still holds the shared ad
        // view this fragment leaves it where it is.
        if (parentView != null)
            return;

        // The ad view is added only after the startup helper reports it as loaded; otherwise the
        // container stays empty until a later resume.
        if (PremiumBoxApplication.getInstance().startupHelper.adLoaded)
            adContainer.addView(PremiumBoxApplication.getInstance().startupHelper.getAdView());
    }

    public void onPause() {
        super.onPause();
        if(PremiumBoxApplication.getInstance().getMainActivity() != null && PremiumBoxApplication.getInstance().startupHelper.getAdView() != null) {
            // removeAllViews detaches the shared ad view, so the next fragment's attachAdView
            // finds it without a parent. It also removes anything else placed in this container.
            if (adContainer != null)
                adContainer.removeAllViews();
        }
        fadeOut();
    }

    /**
     * Hook for subclasses to redraw their items; the base version does nothing.
     */
    public void refreshItems() {
        // NOP
    }

    protected void sendHostBroadcast(Intent intent){
        host.sendBroadcast(intent);
    }
}
