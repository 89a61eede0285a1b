/*
 * Binds picker rows from a list the host hands in. Each bind looks up the shared selection in
 * ContentItemUtils, appends the first file's extension to the name, and reports taps by the row's
 * current position.
 */
package app.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.utils.ContentItemUtils;

import java.util.ArrayList;

import app.browser2.AppUtils;
import app.listener.ItemClickListener;

/**
 * Rows of the file picker that fills a playlist: a check mark for the items held as selected in
 * ContentItemUtils, the name with its file extension, and size / date. A tap goes to the listener.
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<ContentItemData> items = new ArrayList<>();
    private ItemClickListener listener = null;

    public ContentAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<ContentItemData> items) {
        // Stored as given with no notify call, so the host must refresh the adapter after swapping
        // lists.
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_playlist_add_content_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContentItemData item = items.get(position);

        // Selection lives in the ContentItemUtils singleton, not here, so a changed check mark
        // shows only after the row is bound again.
        holder.select.setImageResource(ContentItemUtils.getInstance().isExistItemData(item) ? R.drawable.ic_item_checked_red : R.drawable.ic_item_unchecked);

        // The name gets the extension of the first file, e.g. "clip" + ".mp4".
        String name = item.getName();
        if (item.getPaths() != null && item.getPaths().size() > 0) {
            String path = item.getPaths().get(0);
            int dot = path.lastIndexOf('.');
            // The dot must follow the last slash, so "/My.Dir/clip" gets nothing appended, and a
            // dot at index 0 is skipped.
            if (dot > 0 && dot > path.lastIndexOf('/')) {
                name += path.substring(dot);
            }
        }
        holder.title.setText(name);
        holder.info.setText(AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getDetail());

        holder.itemView.setOnClickListener(v -> {
            // Position is read at tap time, so it follows moves since binding; it can be
            // NO_POSITION (-1) while the list is changing.
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView select;
        final TextView title;
        final TextView info;

        ViewHolder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.iv_select);
            title = itemView.findViewById(R.id.tv_title);
            info = itemView.findViewById(R.id.tv_info);
        }
    }
}
