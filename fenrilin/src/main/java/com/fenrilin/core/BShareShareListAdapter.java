/*
 * Adapts a list of platforms for a list view, inflating one row per platform with its icon and
 * localized name, both looked up by resource name. Each row's container is tagged with its
 * platform so one shared click listener can tell which row was tapped.
 */
package com.fenrilin.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilin.utils.BSUtils;

import java.util.List;

public class BShareShareListAdapter extends BaseAdapter {

	private Context ctx;
	
	private List<PlatformType> platforms;
	
	private View.OnClickListener listener;
	
	private static class ConvertView {
		ImageView icon;
		TextView name;
		View container;
	}
	
	/**
	 * The list passed in is modified in place: its first PlatformType.MORE entry, if any, is
	 * removed, so the caller's list must allow removal.
	 */
	public BShareShareListAdapter(Context ctx, List<PlatformType> platforms, View.OnClickListener listener) {
		this.ctx = ctx;
		this.platforms = platforms;
		this.platforms.remove(PlatformType.MORE);
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return platforms.size();
	}

	@Override
	public Object getItem(int position) {
		return platforms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlatformType pt = platforms.get(position);
		
		ConvertView cv = null;
		
		// A recycled view that has no holder tag is treated like a new one and inflated again.
		if(convertView == null || convertView.getTag() == null) {
			cv = new ConvertView();
			convertView = LayoutInflater.from(ctx)
					.inflate(BSUtils.getResourseIdByName(ctx, "layout", "bshare_share_list_item"),
			                 null);
			cv.container = convertView.findViewById(BSUtils.getResourseIdByName(ctx, "id", "ll_bs_share_list_item"));
			cv.icon = convertView.findViewById(BSUtils.getResourseIdByName(ctx, "id", "iv_bs_share_list_item"));
			cv.name = convertView.findViewById(BSUtils.getResourseIdByName(ctx, "id", "tv_bs_share_list_item"));
			convertView.setTag(cv);
		}else{
			cv = (ConvertView) convertView.getTag();
		}
		
		// The drawable name is built by appending the platform id, while the label uses the
		// platform name itself as the string resource name.
		cv.icon.setBackgroundResource(BSUtils.getResourseIdByName(ctx, "drawable", "bshare_platform_item_"+pt.getPlatformId()));
		cv.name.setText(ctx.getText(BSUtils.getResourseIdByName(ctx, "string", pt.getPlatfromName())));
		cv.container.setClickable(true);
		// The shared listener reads this tag to learn which platform the clicked row stands for.
		cv.container.setTag(pt);
		cv.container.setOnClickListener(listener);
		return convertView;
	}

}
