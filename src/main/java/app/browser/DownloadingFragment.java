/*
 * Shows the download tasks held by MainActivity.downloadService and turns taps and broadcast
 * events into status-change requests and row redraws. setupView registers downloadReceiver on the
 * host activity, stores a thumbnail loader in host.sessionState and builds the list adapter;
 * onDestroy releases the task manager and unregisters the receiver. Progress broadcasts flow
 * through updateTaskProgress into the task entity, and postItemRefresh then redraws the affected
 * row a few milliseconds later via refreshItem and refreshVisibleItem. The adapter reads each task
 * from the shared service on every getView, and the selectMode and thumbEnabled fields decide how
 * rows are drawn.
 */
package app.browser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.download.DownloadViaUrlActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.customize.StackOverflowExceptionTextView;
import com.selravik.box.customize.progressbar.SaundProgressBar;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.download.ClaDownloadTaskManager;

import app.binding.FragmentDownloadingBinding;
import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.ThumbnailLoader;
import app.browser2.WebUtils;
import com.selravik.box.browser.BrowserUtils;
import app.dialog.MessageDialogWith2Buttons;
import app.listener.ImageLoadListener;
import app.theme.ThemeColors;

/**
 * Passes itself to ThumbnailLoader as the image-load listener in setupView.
 */
public class DownloadingFragment extends BaseFragment implements ImageLoadListener {
    private ListView listView = null;
    private DownloadingAdapter adapter = null;
    /**
     * When true, taps toggle a task's selection instead of its download, rows show a check icon,
     * and the menu item reads done; leaving through the menu deletes the selected tasks, while
     * leaving through back only clears the selection.
     */
    private boolean selectMode = false;
    /**
     * Cached copy of the ThumbDisplayOnDownloading preference. It starts true to match that
     * preference's default, so the first onResume sees no change and does not force a redraw of
     * every row.
     */
    private boolean thumbEnabled = true;

    /**
     * Set while getView binds a row; refreshItem and refreshVisibleItem return early while it is
     * true, so a row is not rebuilt from inside another row's binding. getView clears it on each
     * of its return paths.
     */
    private boolean adapterBusy = false;
    private FragmentDownloadingBinding binding;

    private void openViaUrlActivity(){
        Intent intent = new Intent(context, DownloadViaUrlActivity.class);
        startActivity(intent);
    }

    /**
     * Runs when the all-pause broadcast arrives. Each task not in status 2 gets a change request
     * with status 7 keyed by its hid, and its own progress is then fed back through
     * updateTaskProgress so its row is redrawn.
     */
    private void pauseAllTasks() {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }

        for(int i = 0;i < MainActivity.downloadService.getTaskCount();++i) {
            Intent intent = new Intent();
            DownloadingGroupEntity entity = MainActivity.downloadService.getTask(i);
            int status = entity.getStatus();
            intent.setAction("com.selravik.box.download.request.change");
            intent.putExtra("DownloadTaskHid", entity.getHid());
            // status 2 is a paused task
            if(status != 2) {
                intent.putExtra("DownloadStatus", 7);
                sendHostBroadcast(intent);
                // Converts the stored percentage back into a byte count so updateTaskProgress
                // arrives at the same percentage for a task with a known size: 25 percent of a
                // 2048-byte file gives 512, and 512 / 2048 * 100 is 25 again.
                updateTaskProgress(entity.getHid(), (long)(entity.getProgress() * entity.getFileSize() / 100), entity.getFileSize());
            }
        }
    }

    /**
     * Warns on resume when downloading over mobile data is switched off. It returns without a
     * toast if the network is down, if the 3GDownload preference is true (its default), if the
     * connection is not mobile data, or if there are no tasks; otherwise the first task not in
     * status 2 triggers one toast and the loop stops.
     */
    private void checkDownloadNetwork() {
        if(WebUtils.isNetworkDisconnected(context)) {
            return;
        }
        if(PrefsUtils.getBoolean2(context, "PremiumBox", "3GDownload", true) == true) {
            return;
        } else {
            if(WebUtils.isMobileDataConnected(context)) {
                if(MainActivity.downloadService == null || MainActivity.downloadService.getTaskCount() < 1) {
                    return;
                }
                int count = MainActivity.downloadService.getTaskCount();
                for(int i = 0;i < count;++i) {
                    DownloadingGroupEntity entity = MainActivity.downloadService.getTask(i);
                    int status = entity.getStatus();
                    if(status != 2) {
                        AppUtils.showToast(context, PremiumBoxApplication.getInstance().getString(R.string.message_allow_3g_downloading), 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reloads the thumbnail preference and reports whether it differs from thumbEnabled, updating
     * the cache as it goes, so a second call with no preference change returns false.
     */
    private boolean thumbSettingChanged() {
        boolean tmp = PrefsUtils.getBoolean2(context, "PremiumBox", "ThumbDisplayOnDownloading", true);
        if(thumbEnabled == tmp) {
            return false;
        } else {
            thumbEnabled = tmp;
            return true;
        }
    }

    /**
     * Handles a completed-download broadcast. For an image MIME type the toast shows the first
     * entry of the item's image URL list; any other type, or an empty type, shows the file path.
     * The list, badge and menu are then refreshed.
     */
    private void showCompletedContent(ContentItemData item) {
        String path = item.getFilePath();
        String mimeType = item.getMimeType();
        String image;
        if(!TextUtils.isEmpty(mimeType) && mimeType.contains("image")) {
            image = (String) item.getImageUrls().get(0);
        }else {
            image = path;
        }
        AppUtils.showDownloadFinishToast(context, item.getTitle(), image, mimeType, host.sessionState);
        // leave select mode once no task is left
        if(MainActivity.downloadService != null && MainActivity.downloadService.isEmpty()) {
            selectMode = false;
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
        }
        refreshAdapter();
        updateBadge();
        updateToolbarState();
    }

    /**
     * Menu handler for the other_action item, doing nothing when there are no tasks. Entering
     * select mode only changes the menu title to done; leaving it calls removeSelectedTasks, so
     * the tasks ticked while in the mode are deleted before the badge, menu and list are redrawn.
     */
    private void toggleSelectMode() {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }

        selectMode = !selectMode;

        if (selectMode) {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_done));
        } else {
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
            MainActivity.downloadService.removeSelectedTasks();
            updateBadge();
            updateToolbarState();
        }

        refreshAdapter();
    }

    /**
     * Schedules a delayed redraw for each row index, used after the thumbnail setting flips so
     * every row shows or hides its image.
     */
    private void refreshAllItems() {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }

        for(int i = 0;i < MainActivity.downloadService.getTaskCount();++i) {
            postItemRefresh(i);
        }
    }

    /**
     * Only a change of the preference since the last check triggers the full redraw.
     */
    private void refreshThumbs() {
        // refresh thumbnail
        if(thumbSettingChanged()) {
            refreshAllItems();
        }
    }

    /**
     * Returns -1 without asking the service when it is missing or empty; otherwise returns
     * whatever indexOfTask gives for the hid.
     */
    private int findTaskIndex(String hid) {
        int index = -1;

        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return index;
        }

        index = MainActivity.downloadService.indexOfTask(hid);
        return index;
    }

    /**
     * Back-key path out of select mode. Unlike toggleSelectMode, it clears every selection instead
     * of deleting the selected tasks. The flag and menu title are reset even when the service is
     * empty, before the early return.
     */
    private void exitSelectMode() {
        selectMode = false;
        getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }
        MainActivity.downloadService.setAllSelected(false);
        updateBadge();
        updateToolbarState();
        refreshAdapter();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);

        // The menu is rebuilt here, so the visibility of the other-action item has to be
        // recomputed from the current task count.
        updateToolbarState();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Select mode is toggled before the superclass sees the item, and the superclass result is
        // returned in both cases.
        if(item.getItemId() == R.id.other_action)
            toggleSelectMode();

        return super.onOptionsItemSelected(item);
    }

    private void onListItemClick(AdapterView parent, View view, int position, long id){
        onItemTapped(position);
    }

    private void onAddClicked(View view){
        openViaUrlActivity();
    }

    /**
     * Called from onViewCreated once binding exists. The ThumbnailLoader is stored in
     * host.sessionState, where getView and showCompletedContent read it. listView must be assigned
     * before refreshAdapter, because the first call creates the adapter and attaches it to that
     * list.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupView(){

        bindToolbar();

            registerDownloadReceiver();
            host.sessionState = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);
            listView = binding.downloadList;
            listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));
            refreshAdapter();
            updateBadge();
    }

    private void registerDownloadReceiver() {
        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.media.download.setbadge");
        filter.addAction("com.selravik.box.download.attach");
        filter.addAction("com.selravik.box.downloadtask.complete");
        filter.addAction("com.selravik.box.download.progress.update");
        filter.addAction("com.selravik.box.downloadtask.all.pause");
        filter.addAction("com.selravik.box.download.task.update");
        // The registerReceiver overload with RECEIVER_NOT_EXPORTED exists from API 33; older
        // versions require the app's own signature permission instead. The receiver is registered on the host activity, so
        // it must be unregistered from that activity, as onDestroy does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getHostActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getHostActivity().registerReceiver(downloadReceiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * Runs from the handler after postItemRefresh. Position -1, which findTaskIndex returns when
     * the service is missing or empty, and an empty service both redraw the whole list; any other
     * position rebinds just that row. Exceptions are printed and swallowed, so a stale index does
     * not end the handler callback with a crash.
     */
    private void refreshItem(int position) {
        try {
            if(adapterBusy){
                return;
            }

            if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
                adapter.notifyDataSetChanged();
                return;
            }

            if(position == -1) {
                adapter.notifyDataSetChanged();
            } else{
                refreshVisibleItem(position);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range positions and an empty service are ignored. A task in status 2 gets a change
     * request with status 3. Any other task gets status 2: at once when canResume allows it for
     * that position, otherwise only after the user confirms the warning dialog, and cancelling
     * sends nothing. After sending, the row is refreshed through updateTaskProgress with the
     * task's current byte count.
     */
    private void toggleItemDownload(int position) {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }

        if(MainActivity.downloadService.getTaskCount() <= position || position < 0){
            return;
        }
        Intent intent = new Intent();
        DownloadingGroupEntity entity = MainActivity.downloadService.getTask(position);
        int status = entity.getStatus();
        intent.setAction("com.selravik.box.download.request.change");
        intent.putExtra("DownloadTaskHid", entity.getHid());
        if(status == 2) {
            intent.putExtra("DownloadStatus", 3);
            sendHostBroadcast(intent);
            updateTaskProgress(entity.getHid(), (long)(entity.getProgress() * entity.getFileSize() / 100), entity.getFileSize());
        } else {
            if(MainActivity.downloadService.canResume(position) == false) {
                getHostActivity().showChoiceDialog(PremiumBoxApplication.getInstance().getString(R.string.title_warning), PremiumBoxApplication.getInstance().getString(R.string.warning_download_task_resume), PremiumBoxApplication.getInstance().getString(R.string.label_ok),
                        PremiumBoxApplication.getInstance().getString(R.string.label_cancel), new MessageDialogWith2Buttons.Listener() {
                            @Override
                            public void onFirstButtonClick(int id) {
                                // The intent and entity are captured from the enclosing call, so
                                // the request carries the hid of the task that was tapped even if
                                // the list changed while the dialog was open.
                                intent.putExtra("DownloadStatus", 2);
                                sendHostBroadcast(intent);
                                updateTaskProgress( entity.getHid(), (long)(entity.getProgress() * entity.getFileSize() / 100), entity.getFileSize());
                                getHostActivity().dismissChoiceDialog();
                            }

                            @Override
                            public void onSecondButtonClick(int id) {
                                getHostActivity().dismissChoiceDialog();
                            }
                        }, -2);
            } else {
                intent.putExtra("DownloadStatus", 2);
                sendHostBroadcast(intent);
                updateTaskProgress( entity.getHid(), (long)(entity.getProgress() * entity.getFileSize() / 100), entity.getFileSize());
            }
        }
    }

    /**
     * Dispatches the six actions registered in registerDownloadReceiver. The progress, complete
     * and task-update actions return early when the extras bundle is missing; setbadge, all.pause
     * and attach need no extras.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            switch (action) {
                case "com.selravik.box.media.download.setbadge":
                    updateBadge();
                    updateToolbarState();
                    break;
                case "com.selravik.box.download.progress.update":
                    if(bundle == null) {
                        return;
                    }
                    String hid = bundle.getString("TaskHid");
                    // TaskPercent is read as a long and passed on as the current amount;
                    // updateTaskProgress decides whether it is turned into a percentage or stored
                    // as it is.
                    long current = bundle.getLong("TaskPercent");
                    long fileSize = bundle.getLong("TaskSize");
                    updateTaskProgress(hid, current, fileSize);
                    break;
                case "com.selravik.box.downloadtask.all.pause":
                    pauseAllTasks();
                    break;
                case "com.selravik.box.download.attach":
                    refreshAdapter();
                    break;
                case "com.selravik.box.downloadtask.complete":
                    if(bundle == null) {
                        return;
                    }
                    ContentItemData item = (ContentItemData) bundle.getParcelable("ContentData");
                    if(item != null) {
                        showCompletedContent(item);
                    }
                    break;
                case "com.selravik.box.download.task.update":
                    if (bundle == null) {
                        return;
                    }
                    // A missing hid extra defaults to an empty string, and the resulting index
                    // goes to postItemRefresh, where -1 redraws the whole list.
                    int index = findTaskIndex(bundle.getString("DownloadTaskHid", ""));
                    postItemRefresh(index);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created with the looper of the thread that builds the fragment; postItemRefresh uses it to
     * defer row redraws.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the shared banner view from the application's startup helper into this fragment's ad
     * container, skipping the step when ads are off or no banner exists. The banner is first
     * detached from any previous parent, because a view can have only one parent and addView would
     * otherwise throw.
     */
    private void attachAdView2() {
        if (PremiumBoxApplication.getInstance().isAdOff()) {
            return;
        }
        if (PremiumBoxApplication.getInstance().startupHelper == null) {
            return;
        }

        if (PremiumBoxApplication.getInstance().startupHelper.getBannerView() == null) {
            return;
        }

        View view = PremiumBoxApplication.getInstance().startupHelper.getBannerView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        binding.adContainer.addView(view);
    }

    /**
     * Called from onDestroy; release is skipped when the service is missing or already empty.
     */
    private void releaseTaskManager()
    {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }
        MainActivity.downloadService.release();
    }

    /**
     * Shows the task count on the main activity's download badge, so three tasks show 3; a missing
     * or empty service hides the badge instead.
     */
    private void updateBadge()
    {
        if(MainActivity.downloadService != null && MainActivity.downloadService.isEmpty() == false) {
            int count = MainActivity.downloadService.getTaskCount();
            if(count > 0) {
                PremiumBoxApplication.getInstance().getMainActivity().downloadBadge.setNumber(count);
                PremiumBoxApplication.getInstance().getMainActivity().downloadBadge.setVisible(true);
            }else {
                hideBadge();
            }
        } else {
            hideBadge();
        }
    }

    /**
     * In select mode a tap flips that task's selection and rebinds only its row; otherwise it
     * starts or stops the task through toggleItemDownload.
     */
    private void onItemTapped(int position) {
        if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
            return;
        }
        if(selectMode) {
            MainActivity.downloadService.toggleSelected(position);
            refreshVisibleItem(position);
        } else {
            toggleItemDownload(position);
        }
    }

    /**
     * Sets up the shared toolbar only while the download tab is selected, leaving it alone for
     * other tabs. The navigation icon becomes an add button that opens DownloadViaUrlActivity, and
     * the other menu item is titled delete.
     */
    public void setupToolbar(){

        if(((MainActivity)host).getSelectedTab() != MainActivity.TAB_DOWNLOAD) {
            return;
        }

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_add);
        toolbar.setNavigationOnClickListener(v -> onAddClicked(v));
        titleView.setText(PremiumBoxApplication.getInstance().getString(R.string.label_menu_download));
        getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        binding = FragmentDownloadingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
    }

    @Override
    public void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // The task manager is released before the superclass teardown, and the receiver is then
        // unregistered from the host activity it was registered on. unregisterReceiver throws if
        // the receiver is not registered, for example when the view was never created, so the
        // exception is printed and ignored.
        releaseTaskManager();
        super.onDestroy();
        try
        {
            if(downloadReceiver != null) {
                getHostActivity().unregisterReceiver(downloadReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Callback from the ThumbnailLoader created in setupView; it does nothing when an image
     * finishes loading.
     */
    @Override
    public void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean isFromNet) {

    }

    @Override
    public void bindToolbar() {
        super.bindToolbar();
    }

    @Override public void onResume()
    {
        super.onResume();

        // The download tab is selected before setupToolbar, which returns early unless that tab is
        // selected. The later steps recheck the network policy, thumbnail preference, badge, menu
        // and ad placement each time the fragment resumes.
        if(PremiumBoxApplication.getInstance().getMainActivity() != null)
            PremiumBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_DOWNLOAD);

         setupToolbar();

        checkDownloadNetwork();

        refreshThumbs();

        updateBadge();

        updateToolbarState();

        attachAdView2();
    }

    @Override
    public void onBackKey(int keyCode,KeyEvent event){

        // Back in select mode only leaves the mode and consumes the key; any other key, or back
        // outside select mode, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectMode) {
            exitSelectMode();
            return;
        }

        super.onBackKey(keyCode, event);
    }

    /**
     * Creates and attaches the adapter on the first call and only notifies it afterwards.
     */
    private void refreshAdapter(){
        if(adapter == null)
        {
            adapter = new DownloadingAdapter();
            listView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the other menu item, titled delete, only while tasks exist; the playing icon is
     * refreshed in both cases.
     */
    private void updateToolbarState(){
        if(MainActivity.downloadService != null && MainActivity.downloadService.isEmpty() == false ){
            getHostActivity().setOtherMenuTitle(PremiumBoxApplication.getInstance().getString(R.string.label_delete));
            getHostActivity().setOtherMenuVisible(true);
        }else{
            getHostActivity().setOtherMenuVisible(false);
        }

        getHostActivity().refreshPlayingIcon();
    }

    public void hideBadge()
    {
        if(PremiumBoxApplication.getInstance().getMainActivity().downloadBadge != null) {
            PremiumBoxApplication.getInstance().getMainActivity().downloadBadge.setVisible(false);
        }
    }

    /**
     * Stores progress on the task with the given hid and schedules a redraw of its row. Stream
     * tasks detected by checkM3U8MimeType and tasks of size 0 store current unchanged. Otherwise
     * current becomes a percentage: 512 of 2048 gives 25.0. A result outside 0 to 100, such as
     * 3000 of 2048 giving about 146.5, keeps the old progress, though the new file size is still
     * stored.
     */
    private void updateTaskProgress(String hid, long current, long fileSize) {
        int index = findTaskIndex(hid);

        if (MainActivity.downloadService == null || MainActivity.downloadService.isEmpty() || index < 0 || index >= MainActivity.downloadService.getTaskCount()) {
            return;
        }

        DownloadingGroupEntity entity = MainActivity.downloadService.getTask(index);
        if (BrowserUtils.checkM3U8MimeType(entity.getContentType())) {
            entity.setProgress(current);
        } else {
            if (fileSize == 0) {
                entity.setProgress(current);
            } else {
                float tmp = (float)current / (float)fileSize * 100;
                if (tmp <= 100 && tmp >= 0f) {
                    entity.setProgress(tmp);
                }
            }
        }

        entity.setFileSize(fileSize);

        postItemRefresh(index);
    }

    /**
     * Rebinds one row in place by passing its current child view to getView as the convert view.
     * The child index is the list position minus the first visible position; for a row off screen
     * getChildAt returns null, so getView inflates a new view that is never attached.
     */
    private void refreshVisibleItem(int position) {
        try {
            if(adapterBusy){
                return;
            }
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(position - firstVisiblePosition);
            listView.getAdapter().getView(position, v, listView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void postItemRefresh(final int position){
        // Defers the redraw by 10 ms on handler, so it runs after the current callback, such as a
        // broadcast that has just updated the entity, has finished.
        handler.postDelayed(() -> refreshItem(position), 10);
    }

    /**
     * Caches a row's child views and is stored as the row's tag. hid records the task last bound
     * to the row, so getView can tell when a recycled row switches to another task.
     */
    private static class ViewHolder {
        ImageView selectIcon;
        ImageView thumbImage;
        StackOverflowExceptionTextView titleText;
        SaundProgressBar progressBar;
        StackOverflowExceptionTextView sizeText;
        StackOverflowExceptionTextView percentText;
        RecycleExceptionImageView resumeIcon;
        RecycleExceptionImageView pauseIcon;
        View bottomDivider;
        String hid;
    }

    /**
     * Reads rows straight from MainActivity.downloadService rather than from a copy, so a change
     * in the task count shows only after notifyDataSetChanged.
     */
    private class DownloadingAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;

        DownloadingAdapter()
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
                return 0;
            }

            return MainActivity.downloadService.getTaskCount();
        }

        @Override
        public Object getItem(int i)
        {
            if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
                return null;
            }

            return MainActivity.downloadService.getItem(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The id is the position itself, so ids shift when a task before it is removed.
            return i;
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Marks the adapter busy for the whole binding. Returns null when the service is empty
            // or has no task at this position.
            adapterBusy = true;
            View view;
            ViewHolder holder = null;

            if(MainActivity.downloadService == null || MainActivity.downloadService.isEmpty()) {
                adapterBusy = false;
                return null;
            }

            DownloadingGroupEntity entity = MainActivity.downloadService.getTask(position);

            if (entity == null)
            {
                adapterBusy = false;
                return null;
            }

            // A new row inflates the layout and caches its views in a ViewHolder; a recycled row
            // reuses the holder taken from its tag.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.layout_downloading_item, parent, false);
                holder = new ViewHolder();
                holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                holder.thumbImage = (ImageView) view.findViewById(R.id.iv_thumb);
                holder.titleText = (StackOverflowExceptionTextView) view.findViewById(R.id.tv_title);
                holder.progressBar = (SaundProgressBar) view.findViewById(R.id.progress_download_percent);
                holder.sizeText = (StackOverflowExceptionTextView) view.findViewById(R.id.tv_size);
                holder.percentText = (StackOverflowExceptionTextView) view.findViewById(R.id.tv_percent);
                holder.resumeIcon = (RecycleExceptionImageView) view.findViewById(R.id.iv_download_resume);
                holder.pauseIcon = (RecycleExceptionImageView) view.findViewById(R.id.iv_download_pause);
                holder.bottomDivider = (View) view.findViewById(R.id.v_divider_bottom);

                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            if(holder == null) {
                adapterBusy = false;
                return view;
            }

            if(selectMode) {
                // Select mode indents the divider by 20 pixels to make room for the check icon.
                holder.bottomDivider.setPadding(20, 0,0,0);
                holder.selectIcon.setVisibility(View.VISIBLE);
            }else {
                holder.bottomDivider.setPadding(0, 0,0,0);
                holder.selectIcon.setVisibility(View.GONE);
            }

            // Selection is kept in the service by position, so the icon is set even outside select
            // mode, where it is hidden.
            if(MainActivity.downloadService.isSelected(position)) {
                holder.selectIcon.setImageResource(R.drawable.ic_item_checked_red);
            }else {
                holder.selectIcon.setImageResource(R.drawable.ic_item_unchecked);
            }


            holder.titleText.setText(entity.getTitle());
            // A recycled row may have shown another task, whose progress says nothing of this one.
            boolean sameTask = entity.getHid().equals(holder.hid);
            holder.hid = entity.getHid();
            float fileSize = entity.getFileSize();

            if (BrowserUtils.checkM3U8MimeType(entity.getContentType())) {
                if(fileSize > 0) {
                    // Stream tasks get their size text and percentage from the service, which
                    // works them out from the file size and position.
                    String tmp = MainActivity.downloadService.getSizeText(fileSize, position);
                    if (!TextUtils.isEmpty(tmp)) {
                        holder.sizeText.setText(tmp);
                    }

                    float progressTmp = MainActivity.downloadService.getProgress(fileSize, position);
                    // For stream tasks the bar only moves forward. A value not above the row's
                    // current progress for the same task leaves the bar and percent text unchanged.
                    if((progressTmp > 0 && progressTmp > holder.progressBar.getProgress()) || !sameTask) {
                        holder.progressBar.setProgress((int)progressTmp);
                        holder.percentText.setText(String.format("%.1f", progressTmp) + "%");
                    }
                } else {
                    holder.sizeText.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("0.0%");
                }
            } else if (fileSize > 0) {
                // For non-stream tasks with a known size, progress holds a percentage, so the
                // downloaded amount is progress / 100 * size: 25 percent of 2048 bytes gives 512
                // bytes.
                String downloadedSize = AppUtils.formatFileSize(entity.getProgress() / 100 * fileSize);
                String totalSize = AppUtils.formatFileSize(fileSize);
                holder.sizeText.setText(downloadedSize + " / " + totalSize);
                holder.progressBar.setProgress((int)entity.getProgress());
                holder.percentText.setText(String.format("%.1f", entity.getProgress()) + "%");
            } else {
                // Without a known size, updateTaskProgress stores the raw amount as progress, so
                // it is shown as a size and the percentage is left as dashes.
                if (entity.getProgress() > 0) {
                    String currentSize = AppUtils.formatFileSize(entity.getProgress());
                    holder.sizeText.setText(currentSize);
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("--");
                } else {
                    holder.sizeText.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("0.0%");
                }
            }

            int status = entity.getStatus();

            holder.resumeIcon.setColorFilter(PremiumBoxApplication.getInstance().getResources()
                    .getColor(ThemeColors.getAccentColor()));

            // Status 2 shows the resume icon and hides pause; every other status shows pause.
            if(status == 2) {
                holder.pauseIcon.setVisibility(View.INVISIBLE);
                holder.resumeIcon.setVisibility(View.VISIBLE);
            }else {
                holder.pauseIcon.setVisibility(View.VISIBLE);
                holder.resumeIcon.setVisibility(View.INVISIBLE);
            }

            // Runs after the progress text is set, so for these statuses the label replaces the
            // size text; status 6 also empties the bar and the percent text.
            switch (status) {
                case 0:
                    holder.sizeText.setText(PremiumBoxApplication.getInstance().getString(R.string.label_ready));
                    break;
                case 1:
                    holder.sizeText.setText(PremiumBoxApplication.getInstance().getString(R.string.label_starting));
                    break;
                case 2:
                    holder.sizeText.setText(PremiumBoxApplication.getInstance().getString(R.string.label_pause));
                    break;
                case 6:
                    holder.sizeText.setText(PremiumBoxApplication.getInstance().getString(R.string.label_download_failed));
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("");
                    break;
                case 9:
                    holder.sizeText.setText(PremiumBoxApplication.getInstance().getString(R.string.menu_string_converting));
                    break;
                default:
                    break;
            }

            if (thumbEnabled) {

                holder.thumbImage.setVisibility(View.VISIBLE);
                String contentType = entity.getContentType();
                if (TextUtils.isEmpty(contentType)) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_unknown, holder.thumbImage, false);
                } else if (contentType.contains("pdf")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_pdf, holder.thumbImage, false);
                } else if (contentType.contains("audio")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_mp3, holder.thumbImage, false);
                } else if (contentType.contains("msword")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_doc, holder.thumbImage, false);
                } else if (contentType.contains("wordprocessingml.document")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_doc, holder.thumbImage, false);
                } else if (contentType.contains("application/rtf")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_doc, holder.thumbImage, false);
                } else if (contentType.contains("excel")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_xls, holder.thumbImage, false);
                } else if (contentType.contains("spreadsheetml.sheet")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_xls, holder.thumbImage, false);
                } else if (contentType.contains("ms-powerpoint")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_ppt, holder.thumbImage, false);
                } else if (contentType.contains("presentationml.presentation")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_ppt, holder.thumbImage, false);
                } else if (contentType.contains("text")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_txt, holder.thumbImage, false);
                } else if (contentType.contains("image")) {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_image, holder.thumbImage, false);
                } else {
                    host.sessionState.displayImage("drawable://" + R.drawable.ic_file_unknown, holder.thumbImage, false);
                }
            } else {
                holder.thumbImage.setVisibility(View.GONE);
            }

            // Clears the busy flag only after every view of the row is bound, so queued refreshes
            // that run later are no longer skipped.
            adapterBusy = false;

            return view;
        }
    }
}
