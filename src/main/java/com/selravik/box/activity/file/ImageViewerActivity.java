/*
 * Shows a swipeable, zoomable pager of images from the shared item list in ContentItemUtils,
 * starting at the intent's "PlayIdx" page. init copies that list, creates bitmapCache sized to it
 * and wires the pager adapter, which decodes each page's bitmap on the main thread the first time
 * the page is built and keeps it under the page position. Page changes update currentIndex and the
 * "title (n / total)" toolbar text, and broadcast when the shown item has its new flag set. The
 * toolbar's delete button opens an ActionListDialog whose first entry deletes the current image
 * from the database, the list and the cache. While the screen is resumed auto-rotate is forced on,
 * and onPause restores the earlier setting.
 */
package com.selravik.box.activity.file;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.customize.HackedViewPager;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.customize.ZoomOutPageTransformer;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.ContentItemUtils;
import app.browser2.AppUtils;
import app.dialog.ActionListDialog;
import zoom.ZoomAttacher;
import zoom.ZoomImageView;

import app.listener.DialogCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageViewerActivity extends BaseActivity implements DialogCallback
{

    /**
     * Decoded bitmaps keyed by page position; deleteCurrentItem re-keys it so keys keep matching
     * list positions.
     */
    private Map<Integer, Bitmap> bitmapCache;
    /**
     * Builds each page as a ZoomImageView sharing one tap listener, and reads items and
     * bitmapCache from the activity.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private final Context context;
        private final ZoomAttacher.OnPhotoTapListener tapListener;

        ImagePagerAdapter(Context context, ZoomAttacher.OnPhotoTapListener tapListener) {
            this.context = context;
            this.tapListener = tapListener;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ZoomImageView zoomImageView = new ZoomImageView(context);
            zoomImageView.setOnViewTapListener(tapListener);
            // An online path takes priority over the first local path. If that file is missing, a
            // placeholder image is shown instead.
            if (!TextUtils.isEmpty(items.get(position).getOnlinePath())) {
                if (!bitmapCache.containsKey(position)) {
                    // The load runs on this thread, so the cache is filled before the next line
                    // reads it; if decoding threw, the cache has no entry and the view gets null.
                    startBitmapLoad(items.get(position).getOnlinePath(), position, true);
                }
                zoomImageView.setImageBitmap(bitmapCache.get(position));
            } else if (new File(items.get(position).getPaths().get(0)).exists()) {
                if (!bitmapCache.containsKey(position)) {
                    startBitmapLoad(items.get(position).getPaths().get(0), position, false);
                }
                zoomImageView.setImageBitmap(bitmapCache.get(position));
            } else {
                zoomImageView.setImageResource(R.drawable.unknown_photo);
            }
            container.addView(zoomImageView);
            return zoomImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // Only the view is removed; the cached bitmap stays for when the page is built again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            // The page object is the view itself, so identity comparison is enough.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    private ImageViewerActivity.ImagePagerAdapter pagerAdapter;
    private int currentIndex = 0;
    private boolean fullscreenMode = false;
    /**
     * True while the toolbar is shown; both tap handlers read and flip it.
     */
    private boolean controlsVisible = true;
    /**
     * A copy of the shared list, so deletions here change only this copy.
     */
    private ArrayList<ContentItemData> items;
    /**
     * The pager showing the pages.
     */
    private HackedViewPager viewPager;

    /**
     * Static accessors that give outside code access to private state.
     */
    static boolean isControlsVisible(ImageViewerActivity instance)
    {
        return instance.controlsVisible;
    }

    static HackedViewPager getViewPager(ImageViewerActivity instance)
    {
        return instance.viewPager;
    }

    static Map getBitmapCache(ImageViewerActivity instance)
    {
        return instance.bitmapCache;
    }

    static ArrayList getItems(ImageViewerActivity instance)
    {
        return instance.items;
    }

    static int getCurrentIndex(ImageViewerActivity instance)
    {
        return instance.currentIndex;
    }
    private void init()
    {
        isActive = true;

        viewPager = (HackedViewPager)findViewById(R.id.hvp_pager);
        // 初始化图片数据，变成list
        Intent dataIntent = getIntent();
        if (dataIntent == null)
        {
            finish();
            return;
        }
        currentIndex = dataIntent.getIntExtra("PlayIdx", 0);
        // Copies the shared list; an empty list closes the screen because no page could be shown.
        items = new ArrayList<ContentItemData>(ContentItemUtils.getInstance().getItems());
        if (items.size() <= 0)
        {
            finish();
            return;
        }
        // Initial capacity equals the number of items.
        this.bitmapCache = new HashMap<>(this.items.size());
        this.pagerAdapter = new ImageViewerActivity.ImagePagerAdapter(this, new ZoomAttacher.OnPhotoTapListener() {
            @Override
            public void onOutsidePhotoTap() {
                // A tap outside the image only hides the toolbar, fading it out over 300 ms and
                // setting it to GONE when the fade ends; a tap on the image toggles it.
                if (!controlsVisible) {
                    return;
                }
                toolbar.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        toolbar.setVisibility(View.GONE);
                    }
                });
                controlsVisible = false;
            }

            @Override
            public void onPhotoTap(View view, float x, float y) {
                toggleControls();
            }
        });
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int idx) {
                currentIndex = idx;
                updateTitle();
                // An item with the new flag set triggers a package-limited broadcast carrying its
                // id.
                if (items.get(currentIndex).getNewFlag() == 1) {
                    Intent refreshIntent = new Intent("com.selravik.box.refresh.new.flag");
                    refreshIntent.setPackage("com.selravik.box");
                    refreshIntent.putExtra("ContentHid", items.get(currentIndex).getHid());
                    sendBroadcast(refreshIntent);
                }
                getViewPager(ImageViewerActivity.this).setCurrentItem(currentIndex);
            }
        });
        // The pager already starts at page 0, so only a later start page needs an explicit move.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex);
        }
        // Runs after the page move, so the counter matches the shown page.
        updateTitle();
        setupToolbar();
    }
    /**
     * Loads synchronously by delegating straight to decodeBitmap.
     */
    private void startBitmapLoad(final String filePath, final int index, final boolean isOnline) {
        decodeBitmap(filePath, index, isOnline);
    }

    private void decodeBitmap(String data, int index, boolean isOnline) {
        // An empty path, or no cache yet, leaves the cache unchanged.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (bitmapCache == null) {
            return;
        }
        try {
            Bitmap cache = BitmapUtils.resizeSampleBitmap(appContext, data, isOnline);
            if (cache == null || cache.isRecycled()) {
                // A failed or recycled decode falls back to the unknown-file image, so the page is
                // not left blank.
                cache = BitmapUtils.readBitmapFromResource(appContext, R.drawable.ic_file_unknown);
            }
            if (bitmapCache.get(index) != null) {
                Bitmap old = bitmapCache.get(index);
                // Recycles the bitmap being replaced to free its memory before storing the new
                // one.
                if (old != null && !old.isRecycled()) {
                    old.recycle();
                }
            }
            bitmapCache.put(index, cache);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void showOptionsDialog()
    {
        try
        {
            // Dismisses any open dialog before making a new one.
            if (playerDialog != null)
            {
                playerDialog.dismiss();
                playerDialog = null;
            }
            String dialogTitle = "";
            // Uses the parent activity as the dialog context when this one is embedded; this
            // activity receives the selection through onItemSelected.
            playerDialog = new ActionListDialog(getParent() == null ? this :
                                                getParent(), R.style.Theme_Dialog, 6, dialogTitle, this);

            playerDialog.show();
            Window window = playerDialog.getWindow();
            if (window == null)
            {
                return;
            }
            // The window is adjusted after show(): full display width, pinned to the bottom
            // centre.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = BitmapUtils.getDisplaySize(this)[0];
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Deletes the shown item and keeps cache keys aligned with list positions. With 5 items and
     * index 2 deleted, 4 items remain; key 2 is dropped and the loop runs i from 3 to 4, moving
     * key 3 to 2 and key 4 to 3.
     */
    private void deleteCurrentItem()
    {
        ContentItemData currentItem = items.get(currentIndex);
        if (currentItem == null)
        {
            return;
        }
        ArrayList<ContentItemData> deleteList = new ArrayList<ContentItemData>();
        deleteList.add(currentItem);
        DatabaseManager.getInstance(appContext).deleteContent(deleteList);
        items.remove(currentItem);
        bitmapCache.remove(currentIndex);
        // Shift the cached bitmaps after the removed page down by one
        for (int i = currentIndex + 1; i < items.size() + 1; ++i)
        {
            if (bitmapCache.containsKey(i))
            {
                Bitmap item = bitmapCache.remove(i);
                if (item != null)
                {
                    bitmapCache.put(i - 1, item);
                }
            }
        }
        Intent refreshIntent = new Intent("com.selravik.box.refresh.content.list");
        refreshIntent.setPackage("com.selravik.box");
        sendBroadcast(refreshIntent);
        // No images left closes the viewer. Deleting the last page (index 4 of 5) steps
        // currentIndex back to 3.
        if (items.size() <= 0)
        {
            finish();
        }
        else
        {
            if (currentIndex >= items.size())
            {
                currentIndex--;
            }
            // Setting the adapter again makes the pager rebuild its pages for the shifted
            // positions.
            viewPager.setAdapter(pagerAdapter);
            if (currentIndex >= 0)
            {
                viewPager.setCurrentItem(currentIndex);
            }
            updateTitle();
        }
    }


    private void onBackClicked(View view)
    {
        finish();
    }

    private void toggleControls() {
        if (!controlsVisible) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setAlpha(0f);
            // Clearing the listener drops any earlier hide listener, which would otherwise set the
            // toolbar to GONE when this fade-in ends.
            toolbar.animate().alpha(1f).setDuration(300).setListener(null);
            controlsVisible = true;
        } else {
            toolbar.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toolbar.setVisibility(View.GONE);
                }
            });
            controlsVisible = false;
        }
    }

    private void updateTitle()
    {
        // Takes the title from the current item and the numbers from the pager, for example "Beach
        // (3 / 10)" on the third of ten pages.
        String title = String.format("%s (%d / %d)",
                                     items.get(currentIndex).getTitle(),
                                     viewPager.getCurrentItem() + 1,
                                     viewPager.getAdapter().getCount());
        toolbarTitle.setText(title);
    }
    @Override
    public void onItemSelected(int clickIdx, String dialogName)
    {
        // The dialog is closed first; only entry 0, delete, is acted on, and other indexes do
        // nothing.
        dismissPlayerDialog();
        switch (clickIdx)
        {
            case 0:
            {
                deleteCurrentItem();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);
        // The extra toolbar item shows a delete icon but opens the options dialog rather than
        // deleting at once.
        otherMenuItem.setIcon(R.drawable.btn_delete);
        setOtherMenuVisible(true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem p1)
    {
        if (p1.getItemId() == R.id.other_action)
        {
            showOptionsDialog();
        }
        return super.onOptionsItemSelected(p1);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Restores the auto-rotate setting saved in onResume.
        AppUtils.setAutoRotate(appContext, fullscreenMode);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Saves the current auto-rotate setting, then turns it on if it was off.
        fullscreenMode = AppUtils.isAutoRotateEnabled(appContext);
        if (fullscreenMode == false)
        {
            AppUtils.setAutoRotate(appContext, true);
        }
    }

    public void setupToolbar()
    {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                onBackClicked(p1);
            }
        });
        // Title text at 16sp in the normal typeface, so the longer title and counter fit.
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);     
        toolbarTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }
}
