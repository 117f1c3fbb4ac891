/*
 * Reads its rows straight from the screen's Playlist at bind time, so a row position is a play
 * position. Changes to the current track, player state or shuffle order show on a row only when it
 * is next bound, as after setPlaylist's full redraw. Each RowHolder handles its own row's taps and
 * long presses and looks up its position when the event happens, not when it was bound. Menu
 * entries carry that position as their item id, so the screen's handler can find the track again.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screens' track list: one row per playlist item, from the screen's row layout
 * (row_title and row_description). The current track's row is
 * activated, and also selected while it plays. A tap goes to the ItemClickListener; a long press
 * opens the row's context menu, built by the ContextMenuListener, to which the adapter adds the
 * cache and player entries that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids of the entries added here, as the screens' onContextItemSelected handles them;
     * the item id is the row position.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_OVER = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null outside the playlist.
     */
    public Object getItem(int position) {
        // Positions outside the playlist get null from Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout parameters.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // In a shuffled playlist the rows therefore follow the shuffled order.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Activated marks the current track in any player state; selected is added only while
        // Playing, so a paused current row is activated but not selected.
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current && playlist.playerState == AudioService.PlaybackState.Playing);
    }

    private void addCacheAndPlayerEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // Only remote files can be downloaded; a live stream never ends.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Play and Start over are offered on every row.
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        // Pause and stop act on the current track only.
        if (playlist.isCurrentIndex(position)) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(GROUP_START_OVER, position, 0, R.string.audio_context_menu_start_over);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is looked up at tap time; while the row is being removed it is
            // RecyclerView.NO_POSITION (-1), and that value reaches the listener.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read at menu time so the position is right after inserts or moves; during a removal
            // it is -1, for which getItem gives null and no entries are added here.
            int position = getAdapterPosition();
            // The screen's own entries go first and the cache and player entries follow them.
            contextMenuListener.buildContextMenu(menu, position);
            addCacheAndPlayerEntries(menu, position);
        }
    }
}
