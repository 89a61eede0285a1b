/*
 * Feeds the drop-down of a search box with three sections, saved bookmarks, browsing history and
 * remote search suggestions, each opened by a header row. A background task loads the bookmarks
 * into cachedHistory once, at construction. Each filter pass matches the typed text against that
 * cache and the history database, and it may start a second task that later replaces searchMatches
 * with up to five remote suggestions. publishResults ignores the filter's returned values and
 * rebuilds the rows from the three match lists with buildItems. getView remembers the last header
 * it drew and uses it to pick an icon for the rows beneath it.
 */
package app.browser3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.SearchTextView;
import com.selravik.box.data.HistoryEntity;

import app.listener.ImageLoadListener;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.ThumbnailLoader;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SuggestionAdapter extends BaseAdapter implements Filterable, ImageLoadListener {
    private final Context context;
    /**
     * Rows actually shown. publishResults and FetchSuggestionsTask.onPostExecute also synchronize
     * on this object.
     */
    private List<HistoryEntity> displayedItems;
    /**
     * Filled by performFiltering from the history database, at most five of them kept per section
     * by the later loops.
     */
    private List<HistoryEntity> historyMatches;
    /**
     * Bookmarks from cachedHistory that matched the current text; replaced on every filter pass.
     */
    private List<HistoryEntity> bookmarkMatches;
    /**
     * Remote suggestions, replaced wholesale whenever a FetchSuggestionsTask finishes.
     */
    private List<HistoryEntity> searchMatches;
    /**
     * Bookmarks loaded by LoadHistoryTask. The list stays empty until that task finishes, so text
     * typed earlier finds no bookmarks.
     */
    private List<HistoryEntity> cachedHistory;
    /**
     * Read from preferences with a default of true; reloadSuggestionSetting refreshes it.
     */
    private boolean googleSuggestionsEnabled;
    private final boolean suppressRemote;
    /**
     * Set by header rows in getView and read by item rows. An item's icon therefore follows the
     * most recently bound header. The starting value 0 matches no case, so an item bound before
     * any header keeps its old icon.
     */
    private int lastCategory;

    private final ThumbnailLoader imageLoader;
    private final Bitmap fallbackIcon;
    /**
     * Held weakly so the adapter does not keep the view alive. The filter uses it only to skip
     * work when the view has lost focus.
     */
    private final WeakReference<SearchTextView> searchViewRef;

    SuggestionAdapter(Context context, SearchTextView searchView, boolean suppressRemoteFetch) {
        this.context = context;
        displayedItems = new ArrayList<>();
        historyMatches = new ArrayList<>();
        bookmarkMatches = new ArrayList<>();
        searchMatches = new ArrayList<>();
        cachedHistory = new ArrayList<>();
        googleSuggestionsEnabled = PrefsUtils.getBoolean2(context, "PremiumBox", "GoogleSearchSuggestions", true);
        suppressRemote = suppressRemoteFetch;
        lastCategory = 0;
        fallbackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_browser_bookmark);
        imageLoader = new ThumbnailLoader(context, R.drawable.ic_browser_bookmark, this);
        AppUtils.executeAsync(new LoadHistoryTask(this), new Void[0]);
        searchViewRef = new WeakReference<>(searchView);
    }

    @Override
    public void onImageLoaded(String url, View imageView, Bitmap bitmap, boolean fromCache) {}

    @Override
    public int getCount() {
        return displayedItems != null ? displayedItems.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter on each call. It reaches the adapter through a weak reference.
        return new SuggestionFilter(this);
    }

    @Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_urlsearch_item, parent, false);
            holder = new ViewHolder();
            holder.categoryLayout = convertView.findViewById(R.id.llyt_category);
            holder.categoryText = convertView.findViewById(R.id.tv_category);
            holder.historyLayout = convertView.findViewById(R.id.llyt_his);
            holder.titleText = convertView.findViewById(R.id.title);
            holder.urlText = convertView.findViewById(R.id.url);
            holder.icon = convertView.findViewById(R.id.suggestionIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Type text is mapped as follows: empty gives 3, more than two characters gives 1, and
        // anything else is parsed as an int. For example, "-2" has two characters and parses to
        // -2, a history header. A one- or two-character type must be numeric, or parseInt throws.
        final HistoryEntity suggestion = displayedItems.get(position);
        final String texttype = suggestion.getType();
        int type;
        if (TextUtils.isEmpty(texttype)) {
            type = 3;
        } else if (texttype.length() > 2) {
            type = 1;
        } else {
            type = Integer.parseInt(texttype);
        }
        // Negative types are section headers: -1 bookmarks, -2 history, -3 search suggestions
        if (type < 0) {
            holder.historyLayout.setVisibility(View.GONE);
            holder.categoryLayout.setVisibility(View.VISIBLE);
            lastCategory = type;
            switch (type) {
                case -1:
                    holder.categoryText.setText(context.getString(R.string.label_bookmark));
                    break;
                case -2:
                    holder.categoryText.setText(context.getString(R.string.label_history));
                    break;
                case -3:
                    holder.categoryText.setText(context.getString(R.string.label_search));
                    break;
            }
        } else {
            holder.historyLayout.setVisibility(View.VISIBLE);
            holder.categoryLayout.setVisibility(View.GONE);
            holder.titleText.setText(suggestion.getTitle());
            holder.urlText.setText(suggestion.getUrl());
            // Item icons depend on the section header drawn last, not on the item itself.
            switch (lastCategory) {
                case -1:
                    String favPath = suggestion.getIconPath();
                    // For a bookmark with no saved icon, an http favicon URL is built from its
                    // domain and loaded asynchronously. Any exception while building or loading it
                    // falls back to the default bookmark bitmap.
                    if (TextUtils.isEmpty(favPath)) {
                        try {
                            favPath = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getDomainName(suggestion.getUrl()) + "/" + "favicon.ico");
                            imageLoader.displayThumbnail(favPath, holder.icon, false);
                        } catch (Exception ex) {
                            holder.icon.setImageBitmap(fallbackIcon);
                        }
                    } else {
                        // A saved icon path is decoded into a 20dp square thumbnail.
                        holder.icon.setImageBitmap(BitmapUtils.getBitmapThumbnail(favPath, AppUtils.dpToPx(context, 20.0F), AppUtils.dpToPx(context, 20.0F)));
                    }
                    break;
                case -2:
                    holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_browser_history, context.getTheme()));
                    break;
                case -3:
                    holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_search, context.getTheme()));
                    break;
            }
        }
        return convertView;
    }

    /**
     * When suggestions are turned off, searchMatches is cleared so the next buildItems drops the
     * search section. It does not notify the list itself.
     */
    void reloadSuggestionSetting() {
        googleSuggestionsEnabled = PrefsUtils.getBoolean2(context, "PremiumBox", "GoogleSearchSuggestions", true);
        if (!googleSuggestionsEnabled && searchMatches != null) {
            searchMatches.clear();
        }
    }

    public class SuggestionFilter extends Filter {
        WeakReference<SuggestionAdapter> adapterRef;

        SuggestionFilter(SuggestionAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((HistoryEntity) resultValue).getUrl();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint == null) {
                return filterResults;
            }
            SuggestionAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return filterResults;
            }
            if (searchViewRef != null && searchViewRef.get() != null && !searchViewRef.get().hasFocus()) {
                return filterResults;
            }
            // Bookmark titles are lowercased with the same locale before the prefix test. Typing
            // "News" becomes "news", which matches the title "News Today". URLs are tested with
            // contains on their stored text.
            final String filterText = constraint.toString().toLowerCase(Locale.getDefault());

            // A remote fetch starts on every pass. Its onPostExecute only swaps searchMatches and
            // notifies, without rebuilding displayedItems. New suggestions therefore appear at the
            // next publishResults.
            if (googleSuggestionsEnabled && !suppressRemote) {
                AppUtils.executeAsync(new FetchSuggestionsTask(adapter), new String[]{filterText});
            }
            final List<HistoryEntity> esiteList = new ArrayList<>();
            bookmarkMatches = new ArrayList<>();
            if (cachedHistory.size() > 0) {
                HistoryEntity aSite = new HistoryEntity(String.valueOf(-1));
                esiteList.add(aSite);
            }
            int matches = 0;
            // Takes at most five bookmarks. A title prefix match is tested first, then a URL
            // substring match, so each bookmark is added at most once.
            for (int i = 0; i < cachedHistory.size() && matches < 5; i++) {
                if (cachedHistory.get(i).getTitle().toLowerCase(Locale.getDefault()).startsWith(filterText)) {
                    HistoryEntity aSite = cachedHistory.get(i);
                    esiteList.add(aSite);
                    bookmarkMatches.add(cachedHistory.get(i));
                    matches++;
                } else if (cachedHistory.get(i).getUrl().contains(filterText)) {
                    HistoryEntity aSite = cachedHistory.get(i);
                    esiteList.add(aSite);
                    bookmarkMatches.add(cachedHistory.get(i));
                    matches++;
                }
            }
            // The database is queried with the constraint in its original case, not the lowercased
            // text.
            historyMatches = DatabaseManager.getInstance(context).findItemsContaining(constraint.toString());
            if (historyMatches.size() > 0) {
                HistoryEntity aSite = new HistoryEntity(String.valueOf(-2));
                esiteList.add(aSite);
            }
            for (int i = 0; i < historyMatches.size() && i < 5; i++) {
                HistoryEntity aSite = historyMatches.get(i);
                esiteList.add(aSite);
            }
            if (searchMatches.size() > 0) {
                HistoryEntity aSite = new HistoryEntity(String.valueOf(-3));
                esiteList.add(aSite);
            }
            for (int i = 0; i < searchMatches.size() && i < 5; i++) {
                HistoryEntity aSite = searchMatches.get(i);
                esiteList.add(aSite);
            }
            filterResults.count = esiteList.size();
            filterResults.values = esiteList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after filtering and replaces the rows with a fresh list built from the current
            // match lists.
            synchronized (displayedItems) {
                displayedItems = buildItems();
                notifyDataSetChanged();
            }
        }
    }

    // Shares the visible rows between the sections, giving unused slots of one section to the others
    private List<HistoryEntity> buildItems() {
        // Example: with remote suggestions on, 4 bookmarks, 0 history entries and 5 suggestions,
        // the limits come out as history 2, search 1 and bookmark 3. The rows are then a bookmark
        // header with 3 bookmarks and a search header with 1 suggestion.
        final List<HistoryEntity> allItems = new ArrayList<>();
        // Null lists count as empty sections.
        int searchCount = searchMatches != null ? searchMatches.size() : 0;
        int historyCount = historyMatches != null ? historyMatches.size() : 0;
        int bookmarkCount = bookmarkMatches != null ? bookmarkMatches.size() : 0;
        int historyLimit, searchLimit;
        if (googleSuggestionsEnabled && !suppressRemote) {
            historyLimit = 2;
            searchLimit = 1;
        } else {
            historyLimit = 3;
            searchLimit = 2;
        }
        int bookmarkLimit = 2;
        // With fewer than three local matches, bookmarks may take the rest of five rows. For
        // example, 1 bookmark and 1 history entry give a limit of 3.
        if (bookmarkCount + historyCount < 3) {
            bookmarkLimit = 5 - (bookmarkCount + historyCount);
        } else if (bookmarkCount < 2) {
            int gained = 2 - bookmarkCount;
            bookmarkLimit = 2 + gained;
        } else if (historyCount < 1) {
            bookmarkLimit = 3;
        }
        // Each of these limits is at least 1 for search and at least 2 for the other sections. So
        // every non-empty section shows its header and at least one row.
        if (searchCount + bookmarkCount < 4) {
            searchLimit = 5 - (searchCount + bookmarkCount);
        }
        // For example, with 0 suggestions and 1 history entry, historyLimit becomes 4.
        if (searchCount + historyCount < 3) {
            historyLimit = 5 - (searchCount + historyCount);
        }
        // On an exception, the stack trace is printed and the rows added so far are returned.
        try {
            if (bookmarkCount > 0) {
                allItems.add(new HistoryEntity(String.valueOf(-1)));
            }
            for (int i = 0; i < bookmarkCount && i < bookmarkLimit; i++) {
                allItems.add(bookmarkMatches.get(i));
            }
            if (historyCount > 0) {
                allItems.add(new HistoryEntity(String.valueOf(-2)));
            }
            for (int i = 0; i < historyCount && i < historyLimit; i++) {
                allItems.add(historyMatches.get(i));
            }
            if (searchCount > 0) {
                allItems.add(new HistoryEntity(String.valueOf(-3)));
            }
            for (int i = 0; i < searchCount && i < searchLimit; i++) {
                allItems.add(searchMatches.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allItems;
    }

    private static class ViewHolder {
        LinearLayout categoryLayout;
        TextView categoryText;
        LinearLayout historyLayout;
        TextView titleText;
        TextView urlText;
        ImageView icon;
    }

    private static class LoadHistoryTask extends AsyncTask<Void, Void, List<HistoryEntity>> {
        private final WeakReference<SuggestionAdapter> adapterRef;

        LoadHistoryTask(SuggestionAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<HistoryEntity> doInBackground(Void[] voids) {
            if (adapterRef.get() != null) {
                // The bookmark query runs off the main thread. If the adapter is already gone, an
                // empty list is returned instead.
                return DatabaseManager.getInstance(adapterRef.get().context).getBookmarks("", true);
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> result) {
            SuggestionAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Copies the result, so it must not be null. It runs on the main thread, so later
                // filter passes see the full list.
                adapter.cachedHistory = new ArrayList<>(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private static class FetchSuggestionsTask extends AsyncTask<String, Void, List<HistoryEntity>> {
        WeakReference<SuggestionAdapter> adapterRef;

        FetchSuggestionsTask(SuggestionAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        private NetworkInfo getActiveNetwork() {
            // Connectivity is checked through the application context, not the adapter's context.
            ConnectivityManager cm = (ConnectivityManager) PremiumBoxApplication
                    .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        }

        private boolean isNetworkConnected() {
            NetworkInfo info = getActiveNetwork();
            return info != null && info.isConnected();
        }

        @Override
        protected List<HistoryEntity> doInBackground(String[] object) {
            // When offline, an empty list is returned, and onPostExecute still installs it, which
            // hides older suggestions.
            if (!isNetworkConnected()) {
                return new ArrayList<>();
            }
            final List<HistoryEntity> esiteList = new ArrayList<>();
            String query = object[0];
            int suggestionCount = 0;
            try {
                // Encoding also turns spaces into '+'
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // If encoding fails, the raw query is used unencoded.
                ex.printStackTrace();
            }
            // The language parameter comes from a localized string resource.
            String searchUrl = "https://www.google.com/complete/search?q=" + query + "&output=toolbar&hl=" + PremiumBoxApplication.getInstance().getString(R.string.label_country_code);
            InputStream stream = null;
            try {
                URL url = new URL(searchUrl);
                stream = url.openStream();
                XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                pullFactory.setNamespaceAware(true);
                XmlPullParser pullParser = pullFactory.newPullParser();
                pullParser.setInput(stream, "utf-8");
                int eventType = pullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Each suggestion element's data attribute becomes one entry, titled with the
                    // localized word for suggestion and the quoted text. The loop stops after five
                    // entries.
                    if (eventType == XmlPullParser.START_TAG && "suggestion".equals(pullParser.getName())) {
                        final String suggestion = pullParser.getAttributeValue(null, "data");
                        HistoryEntity temp = new HistoryEntity("", "", suggestion,
                                2,
                                PremiumBoxApplication.getInstance().getString(R.string.suggestion) + " \"" + suggestion + "\"");
                        esiteList.add(temp);
                        suggestionCount++;
                        if (suggestionCount >= 5) {
                            break;
                        }
                    }
                    eventType = pullParser.next();
                }
            } catch (Throwable e) {
                // The stream is closed and the error is rethrown inside this try. IO and parse
                // errors are then dropped silently, and other exceptions are printed. In both
                // cases, the suggestions collected before the failure are returned.
                try {
                    if (stream != null) stream.close();
                    throw e;
                } catch (IOException | XmlPullParserException ignored) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return esiteList;
            }
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return esiteList;
        }

        @Override
        protected void onPostExecute(List<HistoryEntity> historyEntities) {
            SuggestionAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            synchronized (adapter.displayedItems) {
                adapter.searchMatches = historyEntities;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
