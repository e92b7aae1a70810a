/*
 * Builds a five-tab bottom navigation bar as adapter items, each tab an icon above a one-line
 * label. The constructor fills the NavElem table, builds every tab view once through getNavLayout
 * and highlights one tab with setFocus. getView then hands back those same prebuilt views. Callers
 * move the highlight with setFocus and read each tab's name and target Activity class through
 * getNavTabs.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.activity.HomeActivity;
import com.lt.econimics.activity.MessageActivity;
import com.lt.econimics.activity.MoreActivity;
import com.lt.econimics.activity.SearchActivity;
import com.lt.econimics.activity.StockActivity;
import com.lt.econimics.utils.ResolutionUtil;

public class FooterImgAdapter extends BaseAdapter {
	
	private int imgWidth =60;
	private int imgHeight=60;
	/**
	 * Each tab gets one fifth of ResolutionUtil.getWPx(); for example, 480 gives 96. The value is
	 * computed once, when the adapter is created.
	 */
	private int navElemWidth=ResolutionUtil.getWPx() / 5;
	private LinearLayout[] navItems;
	private Context mContext;
	/**
	 * Fixed at five entries; getCount, navItems and setFocus all follow this array's length.
	 */
	private NavElem[] elems=new NavElem[5];

	public FooterImgAdapter(Context context){
		// Starts with the first tab (index 0) highlighted.
		this(context,0);
	}

	public FooterImgAdapter(Context context, int index){
		elems[0]  =new NavElem(R.drawable.icon_footer_home, R.string.footer_home,"HomeActivity",HomeActivity.class);
		elems[1]  =new NavElem(R.drawable.icon_footer_xiaoxi, R.string.footer_msg,"MessageActivity",MessageActivity.class);
		elems[2]  =new NavElem(R.drawable.icon_footer_stock, R.string.footer_stock,"StockActivity",StockActivity.class);
		elems[3]  =new NavElem(R.drawable.icon_footer_search, R.string.footer_search,"SearchActivity",SearchActivity.class);
		elems[4]  =new NavElem(R.drawable.icon_footer_more, R.string.footer_more,"MoreActivity",MoreActivity.class);

		// mContext must be set before the loop below, because getNavLayout builds every view from
		// it.
		mContext = context;
		navItems=new LinearLayout[elems.length];
		for(int i=0;i<elems.length;i++)
			navItems[i]= getNavLayout(elems[i]);
		// index must lie in 0..4; any other value throws ArrayIndexOutOfBoundsException inside
		// setFocus.
		setFocus(index);

	}

	public LinearLayout getNavLayout(NavElem elem){
		ImageView mFooterIv =new ImageView(mContext);;
		mFooterIv.setAdjustViewBounds(false);

		mFooterIv.setPadding(2, 2, 2, 0);
		mFooterIv.setImageResource(elem.img);

		TextView mFooterTv = new TextView(mContext);
		mFooterTv.setText(elem.text);
		mFooterTv.setTextSize(12);
		mFooterTv.setPadding(2, 0, 2, 2);
		mFooterTv.setSingleLine(true);
		mFooterTv.setGravity(Gravity.CENTER_HORIZONTAL);



		LinearLayout mFooterLt = new LinearLayout(mContext);
		// The 60x60 inner box sits centred in an outer cell that is navElemWidth wide and equally
		// tall. AbsListView.LayoutParams are used because these views are returned as adapter
		// items.
		mFooterLt.setLayoutParams(new AbsListView.LayoutParams(imgWidth,imgHeight));

		mFooterLt.setOrientation(LinearLayout.VERTICAL);
		mFooterLt.setGravity(Gravity.CENTER);

		mFooterLt.addView(mFooterIv);
		mFooterLt.addView(mFooterTv);

		LinearLayout mainfooterLt = new LinearLayout(mContext);
		mainfooterLt.setLayoutParams(new AbsListView.LayoutParams(navElemWidth,imgHeight));
		mainfooterLt.setGravity(Gravity.CENTER);
		mainfooterLt.addView(mFooterLt);

		return mainfooterLt;
	}


	@Override
	public int getCount() {
		return navItems.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the NavElem; tab data is reached through getNavTabs.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setFocus(int index){
		// Resource 0 clears the background of every other tab, so after each call only the chosen
		// tab shows the active drawable.
		for(int i=0;i<navItems.length;i++){
			if(i!=index)
				navItems[i].setBackgroundResource(0);
		}

		navItems[index].setBackgroundResource(R.drawable.bg_icon_footer_active);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same view object comes back for a position on every call; convertView is ignored.
		return navItems[position];
	}

	public NavElem[] getNavTabs(){
		// Returns the adapter's own array rather than a copy, so changes made through it are seen
		// here too.
		return elems;
	}

	public static class NavElem{

		public int img;
		public int text;
		public String name;
		public Class navClass;
		
		/**
		 * Private, so only the enclosing adapter creates entries.
		 */
		private NavElem(int img, int text,String _name,Class _navClass){
		   this.img=img;
		   this.text=text;
		   name=_name;
		   navClass = _navClass;
		}
	}
}
