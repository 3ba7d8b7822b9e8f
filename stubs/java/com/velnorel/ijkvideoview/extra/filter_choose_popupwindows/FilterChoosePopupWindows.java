// Stand-in for com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.FilterChoosePopupWindows
// of the maker's video player library (not available): a popup with a short list of real GPUImage
// filters, views built in code. The caller shows and dismisses it (it doesn't close on outside
// touches, so the filter toggle stays in step).
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

public class FilterChoosePopupWindows extends PopupWindow {

    private final RecyclerView mFilterList;
    private final FilterListAdapter mFilterListAdapter;

    private FilterChoosePopupWindows(Context context, List<FilterListAdapter.FilterItem> filterItems) {
        super(context);
        mFilterListAdapter = new FilterListAdapter(filterItems);
        mFilterList = new RecyclerView(context);
        mFilterList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mFilterList.setAdapter(mFilterListAdapter);
        mFilterList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mFilterList);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        setFocusable(false);
        setOutsideTouchable(false);
    }

    public static FilterChoosePopupWindows getDefaultFilterPopupWindows(Context context) {
        List<FilterListAdapter.FilterItem> filterItems = new ArrayList<>();
        filterItems.add(new FilterListAdapter.FilterItem("None", new GPUImageFilter()));
        filterItems.add(new FilterListAdapter.FilterItem("Grayscale", new GPUImageGrayscaleFilter()));
        filterItems.add(new FilterListAdapter.FilterItem("Sepia", new GPUImageSepiaToneFilter()));
        filterItems.add(new FilterListAdapter.FilterItem("Invert", new GPUImageColorInvertFilter()));
        return new FilterChoosePopupWindows(context, filterItems);
    }

    public void setOnItemClickListener(FilterListAdapter.OnItemClickListener l) {
        mFilterListAdapter.setOnItemClickListener(l);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
