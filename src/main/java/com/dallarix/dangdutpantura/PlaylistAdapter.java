/*
 * Shows a Playlist in a RecyclerView, one inflated audio_list_row per track. getItemCount and
 * getItem both read the current playlist and treat null as empty, and setPlaylist swaps it and
 * redraws every row. Each bind fills in the title and description, marks the current track through
 * the activated state, and passes taps and context-menu requests to the two listeners with the
 * row's position.
 */
package com.dallarix.dangdutpantura;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the current track marked. A tap plays the row and
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu contextMenu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        /**
         * Looked up once per inflated row, so rebinding does not search the view tree again.
         */
        final TextView title, description;

        RowHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position)
    {
        // Null when no playlist is set; otherwise the index goes straight to the playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since any track or the current index may have changed.
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passes the position captured when this row was bound.
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // With no playlist there are zero rows, so onBindViewHolder never receives the null item
        // that getItem would return.
        return playlist != null ? playlist.size() : 0;
    }
}
