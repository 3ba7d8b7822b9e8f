// Stand-in for com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsChoosePopupWindows
// of the maker's video player library (not available): a popup with a short list of particle
// effects, views built in code, textures from framework drawables. The caller shows and dismisses it.
package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ParticleEffectsChoosePopupWindows extends PopupWindow {

    private final RecyclerView mParticleEffectsList;
    private final ParticleEffectsListAdapter mParticleEffectsListAdapter;

    private ParticleEffectsChoosePopupWindows(Context context, List<ParticleEffectsBean> dataList) {
        super(context);
        mParticleEffectsListAdapter = new ParticleEffectsListAdapter(dataList);
        mParticleEffectsList = new RecyclerView(context);
        mParticleEffectsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mParticleEffectsList.setAdapter(mParticleEffectsListAdapter);
        mParticleEffectsList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mParticleEffectsList);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        setFocusable(false);
        setOutsideTouchable(false);
    }

    public static ParticleEffectsChoosePopupWindows getDefaultParticleEffectsPopupWindows(Context context) {
        List<ParticleEffectsBean> dataList = new ArrayList<>();
        dataList.add(new ParticleEffectsBean("Fireworks", "fireworks.plist", android.R.drawable.star_big_on));
        dataList.add(new ParticleEffectsBean("Stars", "stars.plist", android.R.drawable.star_on));
        dataList.add(new ParticleEffectsBean("Bubbles", "bubbles.plist", android.R.drawable.presence_online));
        dataList.add(new ParticleEffectsBean("Snow", "snow.plist", android.R.drawable.presence_invisible));
        return new ParticleEffectsChoosePopupWindows(context, dataList);
    }

    public void setOnItemClickListener(ParticleEffectsListAdapter.OnItemClickListener l) {
        mParticleEffectsListAdapter.setOnItemClickListener(l);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
