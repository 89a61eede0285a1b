/*
 * Binds album rows from a list and an edit flag that the host sets together. Each bind shows or
 * hides the check mark, labels the row with its name and count, and colours the row by whether the
 * app's current play source names this playlist. Taps and long presses are forwarded by the row's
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.PlaylistData;

import java.util.ArrayList;

import app.listener.MenuActionListener;

/**
 * Rows of the album tab: one playlist each, with its name and item count. In edit mode a check
 * mark shows the playlist's select state. A tap and a long press go to the listener by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<PlaylistData> items = new ArrayList<>();
    private boolean editMode = false;
    private MenuActionListener listener = null;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<PlaylistData> items, boolean editMode) {
        this.items = items;
        // No notify call here; the host must refresh the adapter so the new mode reaches rows
        // already on screen.
        this.editMode = editMode;
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlaylistData item = items.get(position);

        holder.select.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Set even when hidden; any select state other than 0 counts as checked.
        holder.select.setImageResource(item.getSelectState() == 0 ? R.drawable.ic_item_unchecked : R.drawable.ic_item_checked_red);

        // For example, "Road trip (12)".
        holder.title.setText(item.getName() + " (" + item.getContentCount() + ")");

        // The playlist being played is highlighted; its source reads "FromPlayList####<id>...".
        String source = PremiumBoxApplication.getInstance().getCurrentSource();
        // Both substrings must appear; the id is matched anywhere in the source text.
        if (source != null && source.contains("FromPlayList") && source.contains(item.getId())) {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF007aff));
        } else {
            // Recycled rows may carry the highlight colour, so every other row is reset to black.
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
        }

        holder.itemView.setOnClickListener(v -> {
            // Position is read at tap time and may be NO_POSITION (-1) while the list is changing.
            if (listener != null) listener.onItemClick(holder.getAdapterPosition());
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(holder.getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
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

        ViewHolder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.iv_select);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
