/*
 * Feeds a Playlist to a RecyclerView. The item count and each row's item come from the playlist,
 * and there are zero rows while it is null. Rows are inflated from the layout id given at
 * construction, and Row looks up their title and description views once per inflated view. Binding
 * copies the item's title and description into the row. It marks the row activated when its
 * position is the playlist's current index. It passes a tap or a long-press menu, with that
 * position, to the two listeners given at construction. setPlaylist swaps the source and rebinds
 * every row.
 */
package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the station's row layout, marks the current track's row, and hands
 * a row's tap and its context menu to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    /**
     * Called with the position the row had when it was last bound, not with a stable track id.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Gets the menu being built for a long-pressed row along with that row's bound position, so
     * the items it adds can carry the position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must contain the TextViews with ids title and description that
     * Row casts.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, since the new playlist may differ in size and current track from the old
        // one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout params resolve against it.
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, final int position) {
        // No null check on the playlist: RecyclerView binds only positions below getItemCount,
        // which is zero while the playlist is null.
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Rows are restyled only when rebound, so moving the current index needs a notify call
        // before the highlight moves.
        row.itemView.setActivated(playlist.isCurrentIndex(position));
        // The listeners capture the position at bind time and are replaced on each rebind, so a
        // recycled row never reports a position it held before.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }
}
