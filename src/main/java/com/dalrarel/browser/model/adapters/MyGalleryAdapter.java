/*
 * Supplies a gallery with one cell per open web page plus a trailing "add" cell. The cell at
 * position index gets a highlight border, and each page cell's delete icon calls
 * MainActivity.deleteWebPage with that position. Cell sizes come from display metrics read once in
 * the constructor.
 */
package com.dalrarel.browser.model.adapters;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrarel.browser.R;
import com.dalrarel.browser.model.items.WebListItem;
import com.dalrarel.browser.ui.activities.MainActivity;

import java.util.List;

public class MyGalleryAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private MainActivity context;
	private DisplayMetrics dm;
	/**
	 * Position of the page to highlight. It is public so the activity can set it, and it stays 0
	 * until then.
	 */
	public int index;
	
	private List<WebListItem> imgs;

	public MyGalleryAdapter(List<WebListItem> imgs, MainActivity c) {
		this.imgs = imgs;
		context = c;
		layoutInflater = LayoutInflater.from(c);
		
		dm = new DisplayMetrics();  
        c.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public int getCount() {
		// The extra position, equal to imgs.size(), is the add cell.
		return imgs.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return imgs.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.index_gally_item,
					null);
		}
		ImageView ivs = (ImageView) convertView
				.findViewById(R.id.lk_gally_webImg);
		
		ImageView iv_del = (ImageView) convertView
		.findViewById(R.id.lk_gally_webImg_del);
		
		TextView tv = (TextView) convertView.findViewById(R.id.lk_gallery_text);
		// a recycled cell may still have the border of the page that was shown
		convertView.findViewById(R.id.lk_gallery_relayout).setBackgroundResource(0);

		
		if (position == imgs.size()) {
			ivs.setImageResource(R.drawable.lk_galleryadd);
			tv.setText("");
			iv_del.setVisibility(View.GONE);
		} else {
			// 复用的"添加"项视图可能隐藏了删除按钮
			iv_del.setVisibility(View.VISIBLE);
			ivs.setImageBitmap(imgs.get(position).getIcon());
			tv.setText(imgs.get(position).getTitle());
			if (position == index) {
				RelativeLayout rel = (RelativeLayout) convertView.findViewById(R.id.lk_gallery_relayout);
				rel.setBackgroundResource(R.drawable.indexoneborder);
			} 
			
			// The listener is set on every bind, so a recycled cell deletes its current position
			// and not the one it showed before.
			iv_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.deleteWebPage(position);
				}
			});
			
		}
		
		// dm is read in the constructor and not refreshed on rotation. With a 1080 x 1920 reading,
		// portrait gives text and image 270 px wide and an image 384 px tall; the landscape branch
		// would give 480 by 270.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横情况下自适应  
			tv.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels/4, LinearLayout.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dm.heightPixels/4, dm.widthPixels/4);
			ivs.setLayoutParams(param);
        }else{
        	tv.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/4, LinearLayout.LayoutParams.WRAP_CONTENT));
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dm.widthPixels/4, dm.heightPixels/5);
			ivs.setLayoutParams(param);
        }
		return convertView;
	}

}
