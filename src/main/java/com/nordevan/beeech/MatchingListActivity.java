/*
 * Shows the user's matched partners in a list and lets the user open a pending match by way of an
 * in-app purchase. When the activity is created, getMatchiList fetches the partner rows from the
 * server with Volley and fills the adapter. sendRequests then looks up each partner's name with a
 * Facebook FQL multiquery and attaches the adapter to the list. Tapping an approved row starts
 * MatchingDetailActivity; tapping any other row asks for confirmation, checks the server through
 * matchingOpenTest and hands the purchase to the hosting MainActivity. After finishPurchase
 * reports success, matchingOpen opens the match, rebuilds the list and consumes the purchase.
 * Every Volley request carries one tag so that onDestroyView can cancel them together.
 */
package com.nordevan.beeech;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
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

public class MatchingListActivity extends ListFragment {

	/**
	 * Holds one FriendsData row per partner. matchingOpen replaces it with a new adapter before
	 * reloading, so the reload does not append duplicates to the old rows.
	 */
	private ListFriendsAdapter	mAdapter;
	/**
	 * A shared tag set on every Volley request, so that one cancelAll call in onDestroyView
	 * reaches all of them.
	 */
	private static final Object TAG_REQUEST_QUEUE = new Object();
	/**
	 * Created in onActivityCreated and stopped in onDestroyView, so it is only usable between
	 * those two calls.
	 */
	private RequestQueue		mQueue;
	/**
	 * The row chosen in the confirmation dialog, kept because finishPurchase receives only the
	 * result code and signed data.
	 */
	private FriendsData			purchaseData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.matchinglist, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		beeechAnalytics.getInstance().trackActivity("MatchingViewController");

		// getMatchiList and sendRequests fill this adapter before it is handed to the list, so it
		// must exist before the first request is sent.
		mAdapter = new ListFriendsAdapter(getActivity().getApplicationContext(), ListFriendsAdapter.FLAG_MATCHINGLIST);
		mQueue = Volley.newRequestQueue(getActivity());

		// サーバーから取得したマッチング相手をリストにセットする
		getMatchiList();

}

@Override
public void onDestroyView() {
	super.onDestroyView();
	// Cancelling the tagged requests stops their listeners from running after the view is gone,
	// since those listeners call getActivity() and getString.
	mQueue.cancelAll(TAG_REQUEST_QUEUE);
	mQueue.stop();
}

@Override
public void onListItemClick(ListView l, View v, int position, long id) {
	// Every method here casts getActivity() to MainActivity, so this fragment must be hosted by
	// MainActivity.
	final FriendsData data = (FriendsData)mAdapter.getItem(position);
	// Rows whose mode is "M" (in any case) open the detail screen directly; every other mode goes
	// through the paid open flow below.
	if ( data.mMatchingMode.equalsIgnoreCase("M") ) {
		// マッチング承認済みの相手の詳細画面を開く
		Intent intent = new Intent(getActivity(), MatchingDetailActivity.class);
		// The detail screen needs both the user's own facebookId, taken from the host activity,
		// and the partner's id.
		intent.putExtra("fbID", ((MainActivity)getActivity()).facebookId);
		intent.putExtra("tofbID", data.mFbId);
		intent.putExtra("name", data.mName);
		intent.putExtra("status", data.mConnection);
		intent.putExtra("message", data.mMessage);
		startActivity(intent);
	}
	else {
		// マッチング仮で開くかのダイアログを表示する
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(getString(R.string.MATCHING_OPEN_TITLE))
		 .setMessage(getString(R.string.MATCHING_OPEN_DISCRIPTION))
		 .setCancelable(false)
		 // キャンセルボタン
		 .setNegativeButton(getString(R.string.DIALOG_CANCEL), 
				 		 new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
				 		   })
 		  // OKボタン
		  .setPositiveButton(getString(R.string.MATCHING_OPEN_OPEN), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {											
												// The row is saved before the server check, because
												// the purchase result later arrives through
												// finishPurchase without it.
												purchaseData = data;
												matchingOpenTest(data, null);
											}
									  });

		// ダイアログを表示
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
}

/**
 * Purchasing is delegated to MainActivity; its result is expected to come back through
 * finishPurchase.
 */
private void requestPurchace(String productId) {
((MainActivity)getActivity()).requestPurchace(productId);

}

// 購入チェック終了後に呼ばれる
protected void finishPurchase(int respense, String signeredData) {
	// 購入が成功時で、マッチリストのサーバーへアクセス時
	if ( respense == 0 ) {
		// The saved row and the signed purchase data go to matchingOpen, which consumes the
		// purchase only after the server confirms the open.
		matchingOpen(purchaseData, signeredData);
	}
}


/**
 * Calls the open endpoint with Updatechk=1 before any purchase is made. Status 1 starts the in-app
 * purchase, Status 2 shows the open-failed message, and any other value shows the system error.
 */
private void matchingOpenTest(final FriendsData data, final String signeredData) {

	// 待ち受けダイアログ
	Utilitys.ShowProgressDialog(getActivity());

		String matchilistURL = null;
		MainActivity activity = (MainActivity)getActivity();
		try {
			// The user is identified by facebookId together with its SHA1 digest, and the partner
			// is identified by FreID.
			matchilistURL = Utilitys.BEEECH_MATCHOPEN + "?FBID=" + activity.facebookId + "&Digest=" + Utilitys.SHA1(activity.facebookId) + "&FreID=" + data.mFbId
					+ "&Updatechk=1";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonObjectRequest 	request = new JsonObjectRequest(com.android.volley.Request.Method.GET, matchilistURL, null,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													// 待ち受けダイアログ終了
													Utilitys.DissmissProgressDialog();
													if ( response.toString() == "" ) {
														Utilitys.ShowErrorDialog(getActivity(), getString(R.string.MATCHING_OPEN_FAILED));
													}
													else {
														// JSON情報が正常にとれたら処理
														if ( Utilitys.Debug ) {
															Log.d(Utilitys.TAG_LOG, "Status response : " + response.toString());			
														}
														// If Status is missing or is not an int, status
														// keeps this starting value, which matches no case,
														// so the default error branch runs.
														int status = 9999;
														try {
																status = response.getInt("Status");
															} catch (JSONException e) {
																// 待ち受けダイアログの終了
																Utilitys.DissmissProgressDialog();
																e.printStackTrace();
															}

														switch ( status ) {
														case 1:
															// 購入手続きへ	
															requestPurchace("com.nordevan.beeech.item.openmatching");
															break;
														case 2:
															// 待ち受けダイアログの終了
															Utilitys.DissmissProgressDialog();
															Utilitys.ShowErrorDialog(getActivity(), getString(R.string.MATCHING_OPEN_FAILED));

															break;
														default:
															// 待ち受けダイアログの終了
															Utilitys.DissmissProgressDialog();
															Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
															break;
														}
														
													}
												}
											},
											new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// 待ち受けダイアログの終了
													Utilitys.DissmissProgressDialog();
													Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
													

												}
											});
		request.setTag(TAG_REQUEST_QUEUE);
		mQueue.add(request);
		mQueue.start();

}

/**
 * Sends the same open request without Updatechk. Status 1 reloads the list and consumes the
 * purchase; any other status, or a network error, shows the open-failed message.
 */
private void matchingOpen(final FriendsData data, final String signeredData) {

	// 待ち受けダイアログ
	Utilitys.ShowProgressDialog(getActivity());

		String MatchilistURL = null;
		MainActivity activity = (MainActivity)getActivity();
		try {
			MatchilistURL = Utilitys.BEEECH_MATCHOPEN + "?FBID=" + activity.facebookId + "&Digest=" + Utilitys.SHA1(activity.facebookId) + "&FreID=" + data.mFbId;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonObjectRequest 	request = new JsonObjectRequest(com.android.volley.Request.Method.GET, MatchilistURL, null,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													// 待ち受けダイアログ終了
													Utilitys.DissmissProgressDialog();
													if ( response.toString() == "" ) {
														Utilitys.ShowErrorDialog(getActivity(), getString(R.string.MATCHING_OPEN_FAILED));
													}
													else {
														// JSON情報が正常にとれたら処理
														if ( Utilitys.Debug ) {
															Log.d(Utilitys.TAG_LOG, "Status response : " + response.toString());			
														}
														int status = 9999;
														try {
																status = response.getInt("Status");
															} catch (JSONException e) {
																e.printStackTrace();
															}

														switch ( status ) {
														case 1:
															// リストを最新状態にして、購入を消費する
															// リストの更新
															mAdapter = new ListFriendsAdapter(getActivity().getApplicationContext(), ListFriendsAdapter.FLAG_MATCHINGLIST);
															getMatchiList();

															((MainActivity)getActivity()).requestConsumePurchase(signeredData);
															break;
														default:
															// 待ち受けダイアログの終了
															Utilitys.DissmissProgressDialog();
															Utilitys.ShowErrorDialog(getActivity(), getString(R.string.MATCHING_OPEN_FAILED));											
															break;
														}
														
													}
												}
											},
											new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// 待ち受けダイアログの終了
													Utilitys.DissmissProgressDialog();
													Utilitys.ShowErrorDialog(getActivity(), getString(R.string.MATCHING_OPEN_FAILED));
													

												}
											});
		request.setTag(TAG_REQUEST_QUEUE);
		mQueue.add(request);
		mQueue.start();

}

/**
 * Loads the partner list. The progress dialog it shows stays up on success; sendRequests dismisses
 * it once names are loaded or when no Facebook session is open.
 */
private void getMatchiList() {

		// 待ち受けダイアログ
		Utilitys.ShowProgressDialog(getActivity());

		String MatchilistURL = null;
		MainActivity activity = (MainActivity)getActivity();
		try {
			MatchilistURL = Utilitys.BEEECH_MATCHLIST + "?FBID=" + activity.facebookId + "&Digest=" + Utilitys.SHA1(activity.facebookId);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonObjectRequest 	request = new JsonObjectRequest(com.android.volley.Request.Method.GET, MatchilistURL, null,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													if ( response.toString() == "" ) {
														Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
													}
													else {
														// JSON情報が正常にとれたら処理
														if ( Utilitys.Debug ) {
															Log.d(Utilitys.TAG_LOG, "Status response : " + response.toString());			
														}
														int status = 9999;
														try {
																status = response.getInt("Status");
															} catch (JSONException e) {
																e.printStackTrace();
															}

														switch ( status ) {
														case 1:
															try {
																// Each entry must have FreID, Mode, FreMessage and
																// BConnection. A missing key throws and lands in the
																// catch below, so rows added before the bad entry
																// stay in the adapter but the adapter is not
																// attached to the list.
																JSONArray freList = response.getJSONArray("Frelist");
																for ( int i = 0; i < freList.length(); i++ ) {

																	JSONObject	jsonTmp = (JSONObject)freList.get(i);
																	FriendsData tmp = new FriendsData();
																	tmp.mFbId = jsonTmp.getString("FreID");
																	tmp.mMatchingMode = jsonTmp.getString("Mode");
																	tmp.mMessage = jsonTmp.getString("FreMessage");
																	tmp.mConnection = jsonTmp.getString("BConnection");
																	mAdapter.add(tmp);
																}
																// 相手の名前を取得
																sendRequests();

															} catch (JSONException e) {
																// 待ち受けダイアログの終了
																Utilitys.DissmissProgressDialog();
																Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));

																e.printStackTrace();
															}

															break;
														default:
															// 待ち受けダイアログの終了
															Utilitys.DissmissProgressDialog();
															Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
														}
														
													}
												}
											},
											new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// 待ち受けダイアログの終了
													Utilitys.DissmissProgressDialog();

													
													Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));

												}
											});
		request.setTag(TAG_REQUEST_QUEUE);
		mQueue.add(request);
		mQueue.start();

	}

/**
* リストの相手の名前をFQLで取得してリストに表示するメソッド
*/
private void sendRequests() {

	// With no open session, names cannot be fetched, so the list is shown with only the server
	// data and rows keep whatever name they had.
	Session session = Session.getActiveSession();
	if (session == null || !session.isOpened()) {
		setListAdapter(mAdapter);
		Utilitys.DissmissProgressDialog();
		return;
	}

	// Builds a JSON object with one FQL subquery per row, keyed by that row's id. For ids 11 and
	// 22 the result is {"11":"SELECT ... uid = 11)","22":"SELECT ... uid = 22)"}.
	StringBuilder multiquery = new StringBuilder();
	
	multiquery.append("{");
	for ( int i = 0; i < mAdapter.getCount(); i++ ) {
		if ( i != 0) {
			multiquery.append(",");
		}
		FriendsData tmp = (FriendsData)mAdapter.getItem(i);
		multiquery.append("\"");
		multiquery.append(tmp.mFbId);
		multiquery.append("\":");
		multiquery.append("\"");
	   	multiquery.append("SELECT name, pic_square, uid FROM user WHERE uid  in (SELECT uid FROM user WHERE uid = ");
	   	multiquery.append(tmp.mFbId);
	   	multiquery.append(")\"");
	}
	multiquery.append("}");

   	if (Utilitys.Debug) {
   		Log.e("", multiquery.toString());
   	}

   	Bundle params = new Bundle();
   	params.putString("q", multiquery.toString());
	// Sends the device's default locale string, such as ja_JP, along with the query.
	params.putString("locale", Locale.getDefault().toString());

	Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
		@Override
		public void onCompleted(com.facebook.Response response) {
			// The fragment may have been detached while the request ran, and getString below needs
			// an attached activity.
			if (getActivity() == null) {
				return;
			}
			if (Utilitys.Debug) {
				Log.i(Utilitys.TAG_LOG, "Result: " + response.toString());
			}

			GraphObject go  = response.getGraphObject();
			if ( go == null ) {
				Utilitys.DissmissProgressDialog();
				Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
				return;
			}
			if ( Utilitys.Debug ) {
				Log.i(Utilitys.TAG_LOG, "" + go.toString());
			}
			
	        JSONObject jso  = go.getInnerJSONObject();
	        try {
				JSONArray arr = jso.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {

					JSONObject data = (JSONObject)arr.get(i);
					// In an FQL multiquery result, each entry's name is the key of its subquery,
					// which here is the row's mFbId. That is why it is compared with mFbId as an
					// id.
					String uid = data.getString("name");

					// Only the first row whose id matches (ignoring case) is updated. If a result
					// set is empty, the inner loop exits and that row keeps its current name.
					for ( int j = 0; j < mAdapter.getCount(); j++ ) {
						FriendsData tmp = (FriendsData)mAdapter.getItem(j);
						if ( tmp.mFbId.equalsIgnoreCase(uid) ) {
				        	  JSONObject result_data = data.getJSONArray("fql_result_set").optJSONObject(0);
				        	  if ( result_data == null ) {
				        		  break;
				        	  }
			        		// 名前を取得
							tmp.mName = result_data.getString("name");
							break;
						}

					}

				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
	        // The adapter is attached even after a parse error, so names filled in before the
	        // error still show.
	        setListAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();

			Utilitys.DissmissProgressDialog();
		}
	});
	Request.executeBatchAsync(request);
}
}
