/*
 * Shows a Playlist's items as RecyclerView rows: onCreateViewHolder inflates the given row layout
 * and wires tap and long press to the two listeners, and onBindViewHolder fills in title,
 * description, a relative date or a duration, the cached status and the playing marker. The
 * playlist and the cache snapshot can be swapped at any time, and each setter redraws every row. A
 * null playlist shows an empty list, and a null cache shows no status.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list: a playlist's tracks with their date or duration, their download
 * status from the cache, and a marker on the playlist's current track. A tap goes to the
 * ItemClickListener, a long press builds the row's context menu through the
 * ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks each view up once per row. Any of them is null when the row layout lacks that id,
     * which setText and the playing check allow for.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView status;
        final TextView playing;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            date = (TextView) row.findViewById(R.id.row_date);
            status = (TextView) row.findViewById(R.id.row_status);
            playing = (TextView) row.findViewById(R.id.row_playing);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row, so screens can pass layouts that leave out some of the ViewHolder's
     * ids.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheService cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their download status from; null shows none. */
    public void setCacheSnapshot(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The track at that position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the row is tapped, not captured at bind, so it
                    // follows inserts and moves. A row being removed reports
                    // RecyclerView.NO_POSITION.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Registering this listener also makes the row long-clickable, so a long press builds the
        // menu for the row's current position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item leaves the row's views untouched.
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        setText(holder.description, item.description);
        setText(holder.date, dateOrDuration(item));
        // NONE, and a missing cache, both show an empty status text rather than a label.
        CacheItem.CacheStatus status = cache != null ? cache.getState(item.uri) : CacheItem.CacheStatus.NONE;
        setText(holder.status, status == CacheItem.CacheStatus.NONE ? "" : status.getLabel(context));
        // playlist is non-null here, since the item came from it.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.playing != null) {
            AudioService.PlayState state = playlist.playState;
            // Only the current row is marked, and only while its state is known and not Stopped.
            // The text is the state's constant name.
            boolean marked = current && state != null && state != AudioService.PlayState.Stopped;
            holder.playing.setVisibility(marked ? View.VISIBLE : View.GONE);
            // Cleared even when hidden, so a recycled row never keeps an old state name.
            holder.playing.setText(marked ? state.name() : "");
        }
    }

    private String dateOrDuration(AudioItem item) {
        // A date that parses wins over the duration. A null date, or one DateParser returns null
        // for, falls back to the duration.
        Date date = item.date != null ? DateParser.parse(item.date) : null;
        if (date != null) {
            return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        }
        // duration counts seconds, so 125 gives "2:05". Zero or less gives an empty text, not
        // formatDuration's "0:00".
        return item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "";
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            // A null text clears the view, so recycled rows don't keep a previous item's text.
            view.setText(text != null ? text : "");
        }
    }
}
