/*
 * Shows a swipeable full-screen gallery of the image items passed in the launching intent, titled
 * "title (n / total)", with a delete button in the navigation bar. init reads the list and start
 * index and feeds them to the inner pager adapter. The adapter decodes each page's image on demand
 * through decodeAndPutCache into a position-keyed bitmap cache, and deleteContent also reads and
 * rewrites that cache. Single taps toggle the header with a fade, and double taps only hide it.
 * Deletion is confirmed in an iOS-style dialog whose first button calls deleteContent; onResume
 * forces auto-rotation on and onPause restores the setting saved on resume.
 */
package com.selravik.box;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.HackedViewPager;
import com.selravik.box.customize.IOSStyleDialog;
import com.selravik.box.customize.ZoomOutPageTransformer;
import com.selravik.box.customize.photoview.PhotoView;
import com.selravik.box.customize.photoview.PhotoViewAttacher;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnIOSStyleDialogButtonClickListener;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageViewerActivity extends BaseActivity implements OnIOSStyleDialogButtonClickListener {


    /**
     * Index into m_content_item_data_list of the page shown; set on page selection and adjusted
     * after a deletion.
     */
    private int         m_current_index                         = 0; // 当前位置
    private HackedViewPager mPhotoImagePager;
    /**
     * 保存图片大小处理后bitmap map
     */
    private Map<Integer, Bitmap> m_bitmap_map;
    private LinearLayout m_l_layout_header_menu;
    private ArrayList<ContentItemData> m_content_item_data_list  =   null;
    private ImagePagerAdapter imagePagerAdapter;
    // 判断设备的重力旋转屏幕功能是否打开
    private boolean m_is_original_auto_rotate_status = false;
    /**
     * Whether the header menu is shown; both tap handlers read and flip it so each fade goes the
     * right way.
     */
    private boolean mIsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        init();
    }

    private void init() {
        willHideTabBar = true;

        m_l_layout_header_menu = findViewById(R.id.navigation_bar);
        mPhotoImagePager = findViewById(R.id.hvp_pager);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }


        // A missing extra starts the viewer at the first item.
        m_current_index = intent.getIntExtra("PlayIdx", 0);
        m_content_item_data_list = intent.getParcelableArrayListExtra("PlayData");

        // A missing or empty list finishes the activity before the adapter exists, so getCount and
        // setPhotoTitle never see an empty list at startup.
        if (m_content_item_data_list == null || m_content_item_data_list.size() <= 0) {
            finish();
            return;
        }

        // Keys are pager positions, not item ids, so they must be shifted whenever an item is
        // removed from the list.
        m_bitmap_map = new HashMap<>(m_content_item_data_list.size());

        // One listener is shared by every PhotoView the adapter creates.
        imagePagerAdapter = new ImagePagerAdapter(this, new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                onTapViewAction();
            }

            @Override
            public void onViewDoubleTap() {
                // Unlike a single tap, a double tap only hides the header and never shows it
                // again.
                if (mIsVisible) {
                    m_l_layout_header_menu.animate().alpha(0f).setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Setting GONE after the fade stops the invisible header from
                                    // taking space and clicks.
                                    m_l_layout_header_menu.setVisibility(View.GONE);
                                }
                            });
                    mIsVisible = false;
                }
            }
        });

        mPhotoImagePager.setAdapter(imagePagerAdapter);
        mPhotoImagePager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPhotoImagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                m_current_index = position;
                setPhotoTitle();
                // For items flagged new, a broadcast carries the item's hid so other code can
                // clear the flag; this list's copy is not changed, so the broadcast repeats on
                // every visit to that page.
                if (m_content_item_data_list.get(m_current_index).getIsNew() == 1) {
                    Intent intent = new Intent("com.selravik.box.refresh.new.flag");
                    intent.putExtra("ContentHid", m_content_item_data_list.get(m_current_index).getHid());
                    sendBroadcast(intent);
                }
                mPhotoImagePager.setCurrentItem(m_current_index);
            }
        });

        // Position 0 is the pager's starting page, so only a later index needs a jump.
        if (m_current_index > 0){
            mPhotoImagePager.setCurrentItem(m_current_index);
        }

        setNavigationBar();
        setPhotoTitle();
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mFlytPlaying.setVisibility(View.VISIBLE);
        mNavigationBar.mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mNavigationBar.mTvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_delete, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setEnabled(true);
        // The delete button opens a confirmation dialog rather than deleting at once.
        mNavigationBar.mIvLeft1.setOnClickListener(v -> delete());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device's auto-rotate setting is saved here and forced on while viewing; onPause
        // writes the saved value back.
        m_is_original_auto_rotate_status = UIUtils.isAutoOrientationEnabled(m_Context);
        if(!m_is_original_auto_rotate_status) {
            UIUtils.setAutoOrientationEnabled(m_Context, true);
        }

        showTabBar(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UIUtils.setAutoOrientationEnabled(m_Context, m_is_original_auto_rotate_status);
    }

    private void setPhotoTitle() {
        // The title comes from the list at m_current_index, the numbers from the pager; e.g. item
        // "Beach" at pager item 2 of 5 gives "Beach (3 / 5)".
        String title = String.format("%s (%d / %d)",  m_content_item_data_list.get(m_current_index).getTitle(), mPhotoImagePager.getCurrentItem() + 1, mPhotoImagePager.getAdapter().getCount());
        mNavigationBar.mTvTitle.setText(title);
    }

    private void onTapViewAction() {
        // When hidden, the header is made visible at alpha 0 and faded in over 300 ms;
        // setListener(null) clears the listener left by an earlier fade-out, which would otherwise
        // set GONE at the end of this fade-in.
        if(!mIsVisible) {
            m_l_layout_header_menu.setVisibility(View.VISIBLE);
            m_l_layout_header_menu.setAlpha(0f);
            m_l_layout_header_menu.animate().alpha(1f).setDuration(300).setListener(null);
            mIsVisible = true;
        } else {
            m_l_layout_header_menu.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    m_l_layout_header_menu.setVisibility(View.GONE);
                }
            });
            mIsVisible = false;
        }
    }

    /****
     * IOS样式对话框按钮点击事件处理
     * @param position 按钮位置
     * @param buttonTitle 按钮标题
     */
    @Override
    public void onButtonClick(int position, String buttonTitle) {
        // Only button position 0 deletes; any other button just closes the dialog.
        hideIOSStyleDialog();
        if (position == 0) {
            deleteContent();
        }
    }

    /**
     * Any open dialog is dismissed first so only one exists; the parent activity is used as
     * context when this one is embedded. The dialog is sized by UIUtils.getDialogSize and anchored
     * to the bottom; exceptions are only printed.
     */
    private void delete() {
        try {
            if (m_dialogIOSStyle != null) {
                m_dialogIOSStyle.dismiss();
                m_dialogIOSStyle = null;
            }

            m_dialogIOSStyle = new IOSStyleDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog, 6,
                    "", this);
            m_dialogIOSStyle.show();
            Window dialogWindow = m_dialogIOSStyle.getWindow();
            if (dialogWindow == null) {
                // Without a window the dialog stays shown with its default layout.
                return;
            }

            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = UIUtils.getDialogSize(this);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current item from the database, the list and the cache, then rebuilds the pager
     * or leaves when nothing remains.
     */
    private void deleteContent() {
        ContentItemData content_item_data = m_content_item_data_list.get(m_current_index);
        if(content_item_data == null) return;

        ArrayList<ContentItemData> content_item_data_list = new ArrayList<>();
        content_item_data_list.add(content_item_data);

        DatabaseManager.getInstance(m_Context).deleteContent(content_item_data_list);
        m_content_item_data_list.remove(content_item_data);
        m_bitmap_map.remove(m_current_index);
        // shift cached bitmaps after the removed item down by one position
        for (int i = m_current_index + 1; i < m_content_item_data_list.size() + 1; i++) {
            if (m_bitmap_map.containsKey(i)) {
                Bitmap bitmap = m_bitmap_map.remove(i);
                if (bitmap != null) m_bitmap_map.put(i - 1, bitmap);
            }
        }

        // With no items left the viewer goes back instead of showing an empty pager.
        if(m_content_item_data_list.size() <= 0) {
            gotoBackActivity(false);
        } else {
            // Deleting the last item steps back one; e.g. with 3 items, deleting index 2 leaves a
            // size of 2 and an index of 1.
            if(m_current_index >= m_content_item_data_list.size()) {
                m_current_index--;
            }

            // Setting the same adapter again makes the pager rebuild its pages from the changed
            // list and the shifted cache.
            mPhotoImagePager.setAdapter(imagePagerAdapter);
            if (m_current_index >= 0) {
                mPhotoImagePager.setCurrentItem(m_current_index);
            }
            setPhotoTitle();
        }
    }

    /**
     * Decodes a resized bitmap and stores it at put_to_pos, using the ic_file_unknown resource
     * when decoding yields nothing usable. Any bitmap already cached at that position is recycled
     * before it is replaced. On an exception or out-of-memory error the cache is left unchanged,
     * so the caller's map.get returns null when there was no earlier entry.
     */
    private void decodeAndPutCache(String photo_path, int put_to_pos, boolean isUri) {
        if (TextUtils.isEmpty(photo_path)) return;

        if (null == m_bitmap_map) return;

        try {
            Bitmap bitmap = BitmapUtils.resizeSampleBitmap(m_Context, photo_path, isUri);
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapUtils.readBitmapFromResource(m_Context, R.drawable.ic_file_unknown);
            }

            if (m_bitmap_map.get(put_to_pos) != null) {
                Bitmap bitmap_to_recycle = m_bitmap_map.get(put_to_pos);
                if (bitmap_to_recycle != null && !bitmap_to_recycle.isRecycled()) {
                    bitmap_to_recycle.recycle();
                }
            }
            m_bitmap_map.put(put_to_pos, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh PhotoView for every page, reading the outer list and bitmap cache directly.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private final Context mContext;
        private final PhotoViewAttacher.OnViewTapListener mOnViewTapListener;

        ImagePagerAdapter(Context context, PhotoViewAttacher.OnViewTapListener onViewTapListener) {
            mContext = context;
            mOnViewTapListener = onViewTapListener;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The count follows the outer list, so a removal shows once the adapter is set again.
            return m_content_item_data_list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(mContext);
            photoView.setOnViewTapListener(mOnViewTapListener);
            // A media URI takes precedence; otherwise the first sub-file path is used, and a
            // missing file shows the unknown_photo placeholder without caching anything.
            if (!TextUtils.isEmpty(m_content_item_data_list.get(position).getMediaUri())) {
                if (!m_bitmap_map.containsKey(position)) {
                    decodeAndPutCache(m_content_item_data_list.get(position).getMediaUri(), position, true);
                }
                photoView.setImageBitmap(m_bitmap_map.get(position));
            } else {
                if (new File(m_content_item_data_list.get(position).getSubFilePaths().get(0)).exists()) {
                    if (!m_bitmap_map.containsKey(position)) {
                        decodeAndPutCache(m_content_item_data_list.get(position).getSubFilePaths().get(0), position, false);
                    }
                    photoView.setImageBitmap(m_bitmap_map.get(position));
                } else {
                    photoView.setImageResource(R.drawable.unknown_photo);
                }
            }
            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, as returned by instantiateItem.
            return view.equals(object);
        }
    }
}
