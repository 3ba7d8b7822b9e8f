// Stand-in for com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsListAdapter
// of the maker's video player library (not available): a RecyclerView adapter of particle effects
// (texture + name, views built in code); a click reports (view, list, position).
package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ParticleEffectsListAdapter extends RecyclerView.Adapter<ParticleEffectsListAdapter.ParticleEffectsViewHolder> {

    private static final int SELECTED_COLOR = 0x8033B5E5;

    private final List<ParticleEffectsBean> mDataList;
    private OnItemClickListener mOnItemClickListener;
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    ParticleEffectsListAdapter(List<ParticleEffectsBean> dataList) {
        mDataList = dataList;
    }

    void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    @NonNull
    @Override
    public ParticleEffectsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        LinearLayout itemLayout = new LinearLayout(parent.getContext());
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setMinimumWidth((int) (140 * density));
        itemLayout.setPadding((int) (12 * density), (int) (6 * density), (int) (16 * density), (int) (6 * density));
        itemLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView textureImage = new ImageView(parent.getContext());
        int imageSize = (int) (32 * density);
        itemLayout.addView(textureImage, new LinearLayout.LayoutParams(imageSize, imageSize));

        TextView nameText = new TextView(parent.getContext());
        nameText.setTextColor(Color.WHITE);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameText.setPadding((int) (10 * density), 0, 0, 0);
        itemLayout.addView(nameText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ParticleEffectsViewHolder(itemLayout, textureImage, nameText);
    }

    @Override
    public void onBindViewHolder(@NonNull final ParticleEffectsViewHolder holder, int position) {
        ParticleEffectsBean bean = mDataList.get(position);
        holder.mTextureImage.setImageResource(bean.getTextureResourceID());
        holder.mNameText.setText(bean.getName());
        holder.itemView.setBackgroundColor(position == mSelectedPosition ? SELECTED_COLOR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedPosition = holder.getBindingAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // a second click on the chosen effect turns it off
                int oldPosition = mSelectedPosition;
                mSelectedPosition = clickedPosition == oldPosition ? RecyclerView.NO_POSITION : clickedPosition;
                if (oldPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(oldPosition);
                }
                notifyItemChanged(clickedPosition);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, mDataList, clickedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, List<ParticleEffectsBean> dataList, int position);
    }

    static final class ParticleEffectsViewHolder extends RecyclerView.ViewHolder {
        final ImageView mTextureImage;
        final TextView mNameText;

        ParticleEffectsViewHolder(View itemView, ImageView textureImage, TextView nameText) {
            super(itemView);
            mTextureImage = textureImage;
            mNameText = nameText;
        }
    }
}
