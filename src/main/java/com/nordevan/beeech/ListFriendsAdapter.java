/*
 * Backs a list of friends: add() puts each entry in a full list and in a displayed list, getView()
 * draws rows from the displayed list, and the two filters rebuild the displayed list from the full
 * one. The flag given to the constructor picks the row layout and the status icons, and decides
 * whether a cover view is toggled on each row. Profile pictures load through a request queue
 * shared by every instance and a bitmap cache owned by each instance, and getView cancels a row's
 * earlier load before it starts a new one.
 */
package com.nordevan.beeech;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * 友達リストのアダプタ
 */
public class ListFriendsAdapter extends BaseAdapter {

	/**
	 * View modes passed to the constructor. getView only tests for FLAG_FRIENDLIST and
	 * FLAG_MATCHINGLIST, so any other value gets the matching-list layout with the friend-list
	 * icons and no cover toggling.
	 */
	public static int FLAG_FRIENDLIST = 1;
	public static int FLAG_MATCHINGLIST = 2;
	public static int FLAG_LOVELETTERLIST = 3;
	private int mViewFlag = FLAG_FRIENDLIST;

	/**
	 * LayoutInflater
	 */
	private LayoutInflater inflater;

	/**
	 * data holds every added entry in insertion order. filterdata is what getCount, getItem and
	 * getView read, and the filters replace it with subsets taken from data.
	 */
	private ArrayList<FriendsData> data;
	private ArrayList<FriendsData> filterdata;
	private ArrayList<FriendsData> sexdata;
	private Context mContext;

	private ImageLoader mImageLoader;
	/**
	 * Static, so all adapters share one queue. It is built once, from the application context, on
	 * the first construction.
	 */
	private static RequestQueue sQueue;

	public ListFriendsAdapter(Context context, int Flag) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new ArrayList<FriendsData>();
		filterdata = new ArrayList<FriendsData>();
		sexdata = new ArrayList<FriendsData>();
		mContext = context;

		BitmapLruCache cache = new BitmapLruCache();

		this.mViewFlag = Flag;

		if (sQueue == null) {
			sQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		mImageLoader = new ImageLoader(sQueue, cache);
	}

	public int getCount() {
		return filterdata.size();
	}

	/**
	 * num indexes the displayed list, but the full list is searched by mFbId (case-insensitive)
	 * because positions differ once a filter is applied. Only the first match is replaced, and the
	 * full list is left as it is if nothing matches. Nothing is redrawn here.
	 */
	public void setItem(int num, FriendsData dt) {
		filterdata.set(num, dt.copy());

		for (int i = 0; i < data.size(); i++) {

			FriendsData dt2 = data.get(i);
			if (dt2.mFbId.equalsIgnoreCase(dt.mFbId)) {
				data.set(i, dt.copy());
				break;
			}
		}
	}

	public Object getItem(int position) {
		return filterdata.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to both lists, so a new entry shows even while a filter is active, until the next
	 * filter run rebuilds the displayed list from data.
	 */
	public void add(FriendsData xData) {
		data.add(xData.copy());
		filterdata.add(xData.copy());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			if (mViewFlag == FLAG_FRIENDLIST) {
				convertView = inflater.inflate(R.layout.friendslistcell, null);
			} else {
				convertView = inflater.inflate(R.layout.matchinglistcell, null);
			}

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.img = (ImageView) convertView.findViewById(R.id.image);
			holder.statusImg = (ImageView) convertView
					.findViewById(R.id.status_image);
			if (mViewFlag == FLAG_MATCHINGLIST) {
				holder.hidden = (FrameLayout) convertView
						.findViewById(R.id.hidden);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FriendsData loadData = filterdata.get(position);

		// A recycled row may still have a load running for its previous position. Cancelling it
		// keeps that late image from landing on this row.
		ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.img
				.getTag();
		if (container != null) {
			container.cancelRequest();
		}

		String IMAGE_URL = "https://graph.facebook.com/" + loadData.mFbId
				+ "/picture?width=160&height=160";

		// Shows progress_horizontal while loading and ic_dialog_alert on failure. The returned
		// container is stored in the ImageView tag for the cancel step above.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.img,
				android.R.drawable.progress_horizontal,
				android.R.drawable.ic_dialog_alert);

		holder.img.setTag(mImageLoader.get(IMAGE_URL, listener));
		holder.name.setText(loadData.mName);

		// "F" gets the like mark and "L" the love mark, with the _top variants in matching mode.
		// Any other value, or null, sets the icon to GONE, which also clears an icon left over
		// from the row's earlier use.
		if (loadData.mConnection != null
				&& loadData.mConnection.equalsIgnoreCase("F")) {

			if (mViewFlag == FLAG_MATCHINGLIST) {
				holder.statusImg.setImageResource(R.drawable.mark_like_top);
			} else {
				holder.statusImg.setImageResource(R.drawable.mark_like);
			}
			holder.statusImg.setVisibility(View.VISIBLE);
		} else if (loadData.mConnection != null
				&& loadData.mConnection.equalsIgnoreCase("L")) {

			if (mViewFlag == FLAG_MATCHINGLIST) {
				holder.statusImg.setImageResource(R.drawable.mark_love_top);
			} else {
				holder.statusImg.setImageResource(R.drawable.mark_love);
			}
			holder.statusImg.setVisibility(View.VISIBLE);
		} else {
			holder.statusImg.setVisibility(View.GONE);
		}

		// mMatchingMode must be non-null in matching mode, because equalsIgnoreCase is called on
		// it.
		if (mViewFlag == FLAG_MATCHINGLIST) {
			// マッチングモードが "M" の場合のみ覆いを隠す
			if (loadData.mMatchingMode.equalsIgnoreCase("M")) {
				holder.hidden.setVisibility(View.GONE);
			} else {
				holder.hidden.setVisibility(View.VISIBLE);
			}
		}

		return convertView;

	}

	static class ViewHolder {
		TextView name;
		ImageView img;
		TextView message;
		ImageView statusImg;
		FrameLayout hidden;
	}

	/**
	 * ニックネーム検索
	 */
	public Filter getFilter() {
		// Android's Filter runs performFiltering on a worker thread and publishResults on the UI
		// thread, so filterdata is only swapped and redrawn on the UI thread.
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				filterdata = (ArrayList<FriendsData>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();

				// Both filters start from data, not filterdata, so they don't combine: a name
				// search replaces any earlier sex filter. A null or empty query restores every
				// entry.
				if (constraint == null || constraint.length() == 0) {
					filterResults.values = new ArrayList<FriendsData>(data);
					filterResults.count = data.size();
				} else {
					ArrayList<FriendsData> filterResultsData = new ArrayList<FriendsData>();
					for (FriendsData friend : data) {
						// Case-insensitive substring match, e.g. query "AB" keeps "xabz". mName
						// must be non-null.
						if (friend.mName.toLowerCase().contains(
								constraint.toString().toLowerCase())) {
							filterResultsData.add(friend);
						}
					}
					filterResults.values = filterResultsData;
					filterResults.count = filterResultsData.size();
				}
				return filterResults;

			}
		};
		return filter;

	}

	/**
	 * 性別検索
	 */
	public Filter getSexFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// sexdata and filterdata then point at the same list object.
				filterdata = (ArrayList<FriendsData>) results.values;
				sexdata = filterdata;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();

				if (constraint == null || constraint.length() == 0) {
					filterResults.values = new ArrayList<FriendsData>(data);
					filterResults.count = data.size();
				} else {
					ArrayList<FriendsData> filterResultsData = new ArrayList<FriendsData>();
					for (FriendsData friend : data) {
						// Whole-value, case-insensitive equality, unlike the name filter's
						// substring match. mSex must be non-null.
						if (friend.mSex.equalsIgnoreCase(constraint.toString())) {
							filterResultsData.add(friend);
						}
					}
					filterResults.values = filterResultsData;
					filterResults.count = filterResultsData.size();
				}
				return filterResults;
			}
		};
		return filter;
	}

}
