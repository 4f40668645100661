/*
 * Lists the user's love-letter senders, loading them in two steps. getLoveletterList() fetches
 * sender ids from Utilitys.BEEECH_LOVELETTER and adds one LoveLetterData per id to the adapter.
 * sendRequests() then sends a single multiquery FQL request for every sender's sex and birthday
 * and writes the answers into the adapter's own entries. The adapter is attached only after that
 * second step finishes or is skipped.
 */
package com.nordevan.beeech;

import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveletterListActivity extends ListFragment {

	private LoveletterFanAdapter mAdapter;
	private RequestQueue mQueue;

	/**
	 * リクエスト用のタグ
	 */
	private static final Object TAG_REQUEST_QUEUE = new Object();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.loveletterlist, container, false);

		return v;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		beeechAnalytics.getInstance().trackActivity("FanListViewController");

		mAdapter = new LoveletterFanAdapter(getActivity()
				.getApplicationContext());
		// This fragment owns this queue, separate from the static one in ListFriendsAdapter, so
		// onDestroyView can stop it without affecting other lists.
		mQueue = Volley.newRequestQueue(this.getActivity());

		getLoveletterList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling by tag keeps pending responses from being delivered to a destroyed view.
		// stop() then halts this fragment's queue.
		mQueue.cancelAll(TAG_REQUEST_QUEUE);
		mQueue.stop();
	}

	private void getLoveletterList() {
		Utilitys.ShowProgressDialog(this.getActivity());

		String LoveletterURL = null;
		// The host activity must be a MainActivity. Its facebookId is sent as FBID, along with its
		// SHA1 digest as Digest.
		MainActivity activity = (MainActivity) this.getActivity();
		try {
			LoveletterURL = Utilitys.BEEECH_LOVELETTER + "?" + "FBID="
					+ activity.facebookId + "&" + "Digest="
					+ Utilitys.SHA1(activity.facebookId);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		JsonObjectRequest req = new JsonObjectRequest(
				com.android.volley.Request.Method.GET,
				LoveletterURL, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.toString() == "") {
							Utilitys.ShowErrorDialog(
									LoveletterListActivity.this.getActivity(),
									getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
							return;
						}

						if (Utilitys.Debug) {
							Log.d(Utilitys.TAG_LOG, "Status response : "
									+ response.toString());
						}
						// If Status can't be read, iStatus keeps 9999 and falls to the default
						// branch, which shows the system error.
						int iStatus = 9999;
						try {
							iStatus = response.getInt("Status");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						switch (iStatus) {
						// Status 1 is the only status accepted. Each FromFblist entry becomes a
						// LoveLetterData holding only mFbId, and sendRequests fills in sex and
						// birthday later. A JSON error dismisses the dialog without attaching the
						// adapter.
						case 1: {
							try {
								JSONArray array = response
										.getJSONArray("FromFblist");
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = (JSONObject) array.get(i);
									LoveLetterData data = new LoveLetterData();
									data.mFbId = obj.getString("FBID");

									mAdapter.add(data);
								}
								sendRequests();
							} catch (JSONException e) {
								e.printStackTrace();
								Utilitys.DissmissProgressDialog();
							}
						}
							break;
						default:
							Utilitys.DissmissProgressDialog();
							Utilitys.ShowErrorDialog(LoveletterListActivity.this
									.getActivity(),
									getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utilitys.DissmissProgressDialog();
						Utilitys.ShowErrorDialog(LoveletterListActivity.this
								.getActivity(),
								getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
					}
				});

		// リクエストにタグを追加
		req.setTag(TAG_REQUEST_QUEUE);
		// Volleyにリクエストを追加
		mQueue.add(req);
		mQueue.start();
	}

	private void sendRequests() {
		final Session session = Session.getActiveSession();

		// Without an open session, the senders are listed with ids only, so each row shows
		// LOVELETTER_TEXT with an empty sender.
		if (session == null || !session.isOpened()) {
			setListAdapter(mAdapter);
			Utilitys.DissmissProgressDialog();
			return;
		}
		if (session.isOpened()) {

			// Maps each FBID to its own query, e.g. ids A and B give {"A":"SELECT … uid =
			// A)","B":"SELECT … uid = B)"}. Each key comes back as a result's name. With no
			// senders, the text is just {}.
			StringBuilder multiqueryall = new StringBuilder();
			multiqueryall.append("{");

			for (int i = 0; i < mAdapter.getCount(); i++) {

				if (i != 0) {
					multiqueryall.append(",");
				}

				LoveLetterData temp = (LoveLetterData) mAdapter.getItem(i);

				multiqueryall.append("\"");
				multiqueryall.append(temp.mFbId);
				multiqueryall.append("\"");
				multiqueryall.append(":");
				multiqueryall.append("\"");
				multiqueryall
						.append("SELECT sex, birthday_date, uid FROM user WHERE uid  in (SELECT uid FROM user WHERE uid = ");
				multiqueryall.append(temp.mFbId);
				multiqueryall.append(")");
				multiqueryall.append("\"");
			}

			multiqueryall.append("}");

			if (Utilitys.Debug) {
				Log.e("", multiqueryall.toString());
			}

			Bundle params = new Bundle();
			params.putString("q", multiqueryall.toString());
			params.putString("locale", Locale.getDefault().toString());

			Request request = new Request(session, "/fql", params,
					HttpMethod.GET, new Request.Callback() {
						@Override
						public void onCompleted(com.facebook.Response response) {
							// The callback can arrive after the fragment is detached. It then
							// returns before touching the UI or the adapter.
							if (getActivity() == null) {
								return;
							}

							if (Utilitys.Debug) {
								Log.i(Utilitys.TAG_LOG,
										"Result: " + response.toString());
							}
							GraphObject go = response.getGraphObject();
							if (go == null) {
								Utilitys.DissmissProgressDialog();
								Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
								return;
							}
							if (Utilitys.Debug) {
								Log.i(Utilitys.TAG_LOG, "" + go.toString());
							}

							JSONObject jObject = go.getInnerJSONObject();
							try {
								JSONArray array = jObject.getJSONArray("data");
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = (JSONObject) array.get(i);
									String id = obj.getString("name");

									// getItem returns the adapter's stored object, so setting its
									// fields updates the list directly. Only the first entry with
									// the id is filled, and an empty fql_result_set leaves it with
									// null sex and birthday.
									for (int j = 0; j < mAdapter.getCount(); j++) {
										LoveLetterData temp = (LoveLetterData) mAdapter.getItem(j);
										if (temp.mFbId.equalsIgnoreCase(id)) {

											JSONArray array2 = obj
													.getJSONArray("fql_result_set");

											JSONObject obj2 = array2.optJSONObject(0);
											if (obj2 == null) {
												break;
											}

											temp.mSex = obj2
													.getString("sex");
											temp.mBirthDay = obj2
													.getString("birthday_date");
											break;
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Reached after success and after a JSON error alike, so entries
							// filled before an error still show.
							setListAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();
							Utilitys.DissmissProgressDialog();
						}
					});
			// Sends the request in the background, and the callback above runs when it completes.
			Request.executeBatchAsync(request);
		}
	}
}
