/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist the
 * adapter holds, and setPlaylist swaps it before redrawing every row. Each TrackHolder finds its
 * two text views once and registers itself as its row's click and context-menu listener, so taps
 * and long presses reach the two listener interfaces with the row's adapter position. The adapter
 * also owns a divider decoration, which it adds when attached to a list and removes on detach.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each in the screen's row layout (views row_title and
 * row_description), the current track's row activated. A tap on a row goes to the
 * TrackClickListener, a long press opens the row's context menu, which the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row is ever bound without a playlist.
     */
    private Playlist playlist;
    private SelectiveDividerItemDecoration divider;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist,
                           int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, which also redraws the activated mark when the current track has changed.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 while playlist is null.
        AudioItem item = playlist.getItem(position);
        // A row layout may lack either text view; findViewById then gave null and that field is
        // skipped.
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** The rows are divided where the adapter meets its list, and the divider goes with it. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        divider = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removes the same instance that onAttachedToRecyclerView stored in divider.
        recyclerView.removeItemDecoration(divider);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility,
            View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public boolean isDividerVisible() {
            // Every row asks for a divider.
            return true;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row's data changed
            // and no layout has run since; the listener receives that value as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
