package app.setting.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.browser.BaseFragment;
import app.browser.BrowserFragment;
import app.browser.ContentFragment;
import app.browser.DownloadingFragment;
import app.browser.PlaylistFragment;
import app.browser.SettingsFragment;

/**
 * The five tabs of MainActivity, in the order of its TAB_* constants. All five fragments exist
 * from the start, so getFragment never returns null.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    private final FragmentManager fragmentManager;
    private final BaseFragment[] fragments;

    public MainPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        fragments = new BaseFragment[]{
                new BrowserFragment(),
                new DownloadingFragment(),
                new ContentFragment(),
                new PlaylistFragment(),
                new SettingsFragment()
        };
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getItemCount() {
        return fragments.length;
    }

    /**
     * The live fragment of the tab: after the activity is recreated the pager restores its own
     * instances (tagged "f" + item id), and those are the ones shown.
     */
    public BaseFragment getFragment(int position) {
        Fragment restored = fragmentManager.findFragmentByTag("f" + getItemId(position));
        if (restored instanceof BaseFragment) {
            return (BaseFragment) restored;
        }
        return fragments[position];
    }
}
