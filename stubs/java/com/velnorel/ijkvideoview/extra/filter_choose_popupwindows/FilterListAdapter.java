// Stand-in for com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterListAdapter of the
// maker's video player library (not available): a RecyclerView adapter of named GPUImage filters,
// item views built in code; a click reports the filter to OnItemClickListener.
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {

    private static final int SELECTED_COLOR = 0x8033B5E5;

    private final List<FilterItem> mFilterItems;
    private OnItemClickListener mOnItemClickListener;
    private int mSelectedPosition = 0;

    FilterListAdapter(List<FilterItem> filterItems) {
        mFilterItems = filterItems;
    }

    void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setMinWidth((int) (120 * density));
        textView.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return new FilterViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull final FilterViewHolder holder, int position) {
        holder.mNameText.setText(mFilterItems.get(position).name);
        holder.mNameText.setBackgroundColor(position == mSelectedPosition ? SELECTED_COLOR : Color.TRANSPARENT);
        holder.mNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedPosition = holder.getBindingAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                int oldPosition = mSelectedPosition;
                mSelectedPosition = clickedPosition;
                notifyItemChanged(oldPosition);
                notifyItemChanged(clickedPosition);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mFilterItems.get(clickedPosition).filter, clickedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterItems.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, GPUImageFilter filter, int position);
    }

    static final class FilterItem {
        final String name;
        final GPUImageFilter filter;

        FilterItem(String name, GPUImageFilter filter) {
            this.name = name;
            this.filter = filter;
        }
    }

    static final class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameText;

        FilterViewHolder(TextView itemView) {
            super(itemView);
            mNameText = itemView;
        }
    }
}
