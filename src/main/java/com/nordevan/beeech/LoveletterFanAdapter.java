/*
 * Shows each stored LoveLetterData as one row of text that describes the sender by sex and age
 * bracket. add() and setItem() store copies, and getView builds a sender phrase from mSex and
 * mBirthDay and puts it into the LOVELETTER_TEXT resource.
 */
package com.nordevan.beeech;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * ラブレター送信者リストのアダプタ
 */
public class LoveletterFanAdapter extends BaseAdapter {

	/**
	 * LayoutInflater
	 */
	private LayoutInflater inflater;

	private ArrayList<LoveLetterData> data;
	private Context mContext;

	public LoveletterFanAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new ArrayList<LoveLetterData>();
		mContext = context;

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Replaces position num with a copy. The list is not redrawn here.
	 */
	public void setItem(int num, LoveLetterData dt) {
		data.set(num, dt.copy());
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void add(LoveLetterData xData) {
		data.add(xData.copy());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.loveletterlistcell, null);

			holder = new ViewHolder();
			holder.description = (TextView) convertView
					.findViewById(R.id.loveletter_discription);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final LoveLetterData loadData = data.get(position);

		StringBuilder sender = new StringBuilder();

		// mSex is compared case-insensitively with the localized male and female strings. A null
		// or any other value adds no sex word.
		if (mContext.getString(R.string.LOVELETTER_GENDER_MALE)
				.equalsIgnoreCase(loadData.mSex)) {

			sender.append(mContext
					.getString(R.string.LOVELETTER_GENDER_MALE));
		} else if (mContext.getString(R.string.LOVELETTER_GENDER_FEMALE)
				.equalsIgnoreCase(loadData.mSex)) {
			sender.append(mContext
					.getString(R.string.LOVELETTER_GENDER_FEMALE));
		}

		// A null or empty birthday skips the age part. A birthday that fails MM/dd/yyyy parsing
		// leaves only the separating space.
		if ((loadData.mBirthDay != null)
				&& (!loadData.mBirthDay.equalsIgnoreCase(""))) {
			sender.append(" ");

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Calendar date = Calendar.getInstance();
			try {
				date.setTime(sdf.parse(loadData.mBirthDay));

				Calendar calendar = Calendar.getInstance();
				// Only the year fields are compared, so month and day are ignored. A 34-year gap
				// gives age 3, which LOVELETTER_AGE then formats.
				int gap = calendar.get(Calendar.YEAR) - date.get(Calendar.YEAR);
				// 年齢は年代（10歳刻み）で表示する
				int age = gap / 10;

				sender.append(mContext.getString(R.string.LOVELETTER_AGE,
						age));

			} catch (ParseException e) {
			}
		}

		// sender is empty when neither the sex nor the birthday is usable.
		holder.description.setText(mContext.getString(
				R.string.LOVELETTER_TEXT, sender));

		return convertView;

	}

	static class ViewHolder {
		TextView description;
	}

}
