/*
 * A thumbnail grid over a list it shares with its caller, with the chosen items kept in an
 * identity set. In choose mode each tap toggles one item and redraws only that row, and leaving
 * choose mode clears the set. deleteChooseFile walks the shared list, drops each row whose
 * MediaStore delete doesn't throw, then redraws everything. Changes the caller makes to the list
 * elsewhere need their own notify call.
 */
package com.velnorel.drone.media_file_list_activity.recycleview;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velnorel.drone.R;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Thumbnail grid over the activity's own list. In choose mode a tap marks or unmarks an item;
 * otherwise it goes to the item click listener.
 */
public class MediaFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MediaFileListAdapter";

    private final Context context;
    /**
     * Shared with the caller, not copied: rows removed in deleteChooseFile also disappear from the
     * caller's list.
     */
    private final List<MediaFileBean> list;
    /**
     * Membership is by reference, so two beans with the same name and uri are still chosen
     * separately.
     */
    private final Set<MediaFileBean> chosen = Collections.newSetFromMap(new IdentityHashMap<MediaFileBean, Boolean>());
    private boolean chooseMode;
    private OnItemClickListener itemClickListener;

    public MediaFileListAdapter(Context context, List<MediaFileBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    /**
     * Turning choose mode off clears the selection, so the next choose mode starts empty; every
     * row is rebound to show or hide its check mark.
     */
    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
        if (!chooseMode) {
            chosen.clear();
        }
        notifyDataSetChanged();
    }

    public void chooseAll() {
        // Beans added outside choose mode show no mark until choose mode is turned on.
        chosen.addAll(list);
        notifyDataSetChanged();
    }

    public void chooseNone() {
        chosen.clear();
        notifyDataSetChanged();
    }

    /** Deletes the chosen items from the MediaStore and from the list. */
    public void deleteChooseFile() {
        ContentResolver resolver = context.getContentResolver();
        // Rows are removed through the iterator so the list can shrink while it is walked;
        // removing inside a for-each would throw ConcurrentModificationException.
        Iterator<MediaFileBean> it = list.iterator();
        while (it.hasNext()) {
            MediaFileBean bean = it.next();
            if (!chosen.contains(bean)) {
                continue;
            }
            try {
                // The row is removed whenever delete returns without throwing, whatever row count
                // it reports.
                resolver.delete(bean.getFileUri(), null, null);
                it.remove();
            } catch (RuntimeException e) {
                // e.g. a SecurityException for media another app owns: the item stays
                Log.e(TAG, "delete " + bean.getFileUri() + ": " + e);
            }
        }
        // Items whose delete failed are unchosen as well, so they stay in the list but lose their
        // mark.
        chosen.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolder h = (ViewHolder) holder;
        MediaFileBean bean = list.get(position);
        Glide.with(context)
                .load(bean.getFileUri())
                .placeholder(R.drawable.media_file_placeholder)
                .centerCrop()
                .into(h.mThumbnail);
        h.mVideoMark.setVisibility(bean.isPhoto() ? View.GONE : View.VISIBLE);
        h.mCheckMark.setVisibility(chooseMode && chosen.contains(bean) ? View.VISIBLE : View.GONE);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured from the binding,
                // because rows shift after a delete without rebinding; NO_POSITION means the row
                // is being removed or its layout is pending.
                int pos = h.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (chooseMode) {
                    MediaFileBean item = list.get(pos);
                    // remove returns false when the item wasn't chosen, and then it is added
                    // instead, so each tap flips the item's state.
                    if (!chosen.remove(item)) {
                        chosen.add(item);
                    }
                    notifyItemChanged(pos);
                } else if (itemClickListener != null) {
                    // The listener gets the whole list and the tapped index, so it can page
                    // through neighbouring items.
                    itemClickListener.onItemClick(v, list, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mThumbnail;
        final View mCheckMark;
        final View mVideoMark;

        ViewHolder(View itemView) {
            super(itemView);
            mThumbnail = itemView.findViewById(R.id.media_thumbnail);
            mCheckMark = itemView.findViewById(R.id.media_check_mark);
            mVideoMark = itemView.findViewById(R.id.media_video_mark);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, List<MediaFileBean> mediaFileBeanList, int position);
    }
}
