/*
 * Shows the signed-in user's friends in a searchable list and lets the user open a post screen for
 * one friend or delete an existing connection. On each resume a fresh adapter is filled from an
 * FQL query through the Facebook SDK. Then getMemberList asks the app's server which of those
 * friends have a connection and merges Mode, Message and Connection into the matching entries. A
 * successful delete rebuilds the adapter and repeats the same two-step load, and search text and
 * the sex choice in the options menu both filter the adapter set on the list.
 */
package com.nordevan.beeech;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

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

/**
 * Handles its own search view query events, and must be hosted by MainActivity because several
 * methods cast getActivity() to read facebookId.
 */
public class FriendsListActivity extends ListFragment implements SearchView.OnQueryTextListener{
	/**
	 * Replaced on every resume and after a successful delete; the list only shows it once
	 * setListAdapter runs in the FQL reply, so getListAdapter() can be null or an older adapter
	 * until then.
	 */
	private ListFriendsAdapter mAdapter;
	private SearchView searchView;
	/**
	 * One static tag is set on every Volley request this fragment queues, so a single cancelAll
	 * call drops all of them.
	 */
	private static final Object TAG_REQUEST_QUEUE = new Object();

	private RequestQueue mQueue;
	/**
	 * Kept in a field so the single-choice listener can dismiss the dialog it belongs to after a
	 * pick.
	 */
	private AlertDialog sexDialog = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.friendslist, container,false);
		return view;	
	}
		
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		beeechAnalytics.getInstance().trackActivity("LoveFriendsPickViewController");

		
		// Created here and stopped in onDestroyView; each request method calls start again after
		// adding its request.
		mQueue = Volley.newRequestQueue(getActivity());
		// Needed for onCreateOptionsMenu to be called, which adds the sort menu.
		setHasOptionsMenu(true);

		searchView = (SearchView)getView().findViewById(R.id.search);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint("search");
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// With nothing loaded the long press is not consumed, so no item lookup is
				// attempted.
				if(mAdapter.getCount() == 0){
					return false;
				}
					final FriendsData tmp = (FriendsData)mAdapter.getItem(position);
					// Only entries whose mConnection was filled by getMemberList offer deletion;
					// for the others the long press is still consumed but nothing happens.
					if(tmp.mConnection != null){
	
						beeechAnalytics.getInstance().trackEvent("PostComposerViewController","didDelete", null);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle(getString(R.string.DELETE_DIALOG_TITLE))
						.setMessage(getString(R.string.DELETE_DIALOG_DISCRIPTION))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.DIALOG_CANCEL),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						})	
						.setPositiveButton(getString(R.string.DELETE_DIALOG_DELETE),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// tmp is final so this listener can pass the pressed entry
										// once the user confirms.
										deleteConnectionData(tmp);
									}
						});
									
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				return true;
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling by tag means replies that arrive after the view is gone are not delivered to
		// this fragment's listeners.
		mQueue.cancelAll(TAG_REQUEST_QUEUE);
		mQueue.stop();
	}
	

	
	private void deleteConnectionData(FriendsData data){
		Utilitys.ShowProgressDialog(getActivity());
		
		String DeleteURL = null;
		MainActivity activity = (MainActivity)getActivity();
		try {
			// The URL carries the user's id, a digest of that id from Utilitys.SHA1, and the
			// friend's id; if hashing throws, the exception is only printed.
			DeleteURL = Utilitys.BEEECH_CONDEL+"?FBID="+ activity.facebookId +"&Digest="+Utilitys.SHA1(activity.facebookId)+"&FreID="+data.mFbId;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, DeleteURL, null,new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Starts at a value other than 1, so a reply whose Status is missing or
						// not an integer falls to the default branch; for example {"Status":0} and
						// {} both show DELETE_FAILED.
						int status = 9999;
						Utilitys.DissmissProgressDialog();
						if(response.toString() == ""){
							Utilitys.ShowErrorDialog(getActivity(),getString(R.string.DELETE_FAILED));
						}else{
							if(Utilitys.Debug){
								Log.d(Utilitys.TAG_LOG,"Status response : "+response.toString());
							}
							try {
								status = response.getInt("Status");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							switch(status){
							case 1:
								Utilitys.ShowErrorDialog(getActivity(),getString(R.string.DELETE_SUCCESS));

								// A fresh adapter is needed because the FQL callback appends with
								// add, so reusing the old one would list every friend twice.
								mAdapter = new ListFriendsAdapter(getActivity().getApplicationContext(),ListFriendsAdapter.FLAG_FRIENDLIST);
								sendRequests();
								break;
							default:
								Utilitys.DissmissProgressDialog();
								Utilitys.ShowErrorDialog(getActivity(), getString(R.string.DELETE_FAILED));	
								break;
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utilitys.DissmissProgressDialog();
						Utilitys.ShowErrorDialog(getActivity(), getString(R.string.DELETE_FAILED));	
					}
				});
			request.setTag(TAG_REQUEST_QUEUE);
			mQueue.add(request);
			mQueue.start();	
	}

	
	
	@Override
	public void onResume(){
		super.onResume();
		mAdapter = new ListFriendsAdapter(getActivity().getApplicationContext(),ListFriendsAdapter.FLAG_FRIENDLIST);
		sendRequests();
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		Intent intent = new Intent(getActivity(),PostConnectActivity.class);
		FriendsData data = (FriendsData)mAdapter.getItem(position);
		intent.putExtra("fbID", ((MainActivity)getActivity()).facebookId);
		intent.putExtra("tofbID", data.mFbId);
		intent.putExtra("name", data.mName);
		// Null for friends the server returned no entry for, which is also what disables deletion
		// on long press.
		intent.putExtra("status", data.mConnection);
		intent.putExtra("message", data.mMessage);
		startActivity(intent);
	}
		
	
	private void getMemberList(){
		Utilitys.ShowProgressDialog(getActivity());
		
		String MemberListURL = null;
		MainActivity activity = (MainActivity)getActivity();
		try {
			// Same id and digest scheme as the delete URL, without a friend id.
			MemberListURL = Utilitys.BEEECH_MEMBERLIST+"?FBID="+ activity.facebookId +"&Digest="+Utilitys.SHA1(activity.facebookId);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, MemberListURL, null,new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int status = 9999;
						Utilitys.DissmissProgressDialog();
						if(response.toString() == ""){
							Utilitys.ShowErrorDialog(getActivity(),getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
						}else{
							if(Utilitys.Debug){
								Log.d(Utilitys.TAG_LOG,"Status response : "+response.toString());
							}
							try {
								status = response.getInt("Status");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							switch(status){
							case 1:
								try {
									// For each Frelist entry the adapter is scanned for a
									// case-insensitive id match, stopping at the first one;
									// entries with no matching friend are skipped, so cost grows
									// with entries times friends.
									JSONArray array = response.getJSONArray("Frelist");
		
									for(int i =0;i<array.length();i++){
										JSONObject object = (JSONObject)array.get(i);
										String uid = object.getString("FreID");
										for(int j=0;j<mAdapter.getCount();j++){
											FriendsData tmp = (FriendsData)mAdapter.getItem(j);
											if(tmp.mFbId.equalsIgnoreCase(uid)){
												tmp.mMode = object.getInt("Mode");
												tmp.mMessage = object.getString("Message");
												tmp.mConnection = object.getString("Connection");
												mAdapter.setItem(j, tmp);
												break;
											}
										}
									}
									// Redraws rows with the merged connection data.
									mAdapter.notifyDataSetChanged();
							    		// The adapter was refilled, so any search text still in
							    		// the box is applied again and the box keeps focus.
							    		if(searchView.getQuery().length() > 0){
							    			((ListFriendsAdapter) getListAdapter()).getFilter().filter(searchView.getQuery());
											setSelection(0);
											searchView.setFocusable(true);
											searchView.requestFocus();
											searchView.requestFocusFromTouch();
							    		}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							default:
								Utilitys.DissmissProgressDialog();
								Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));	
								break;
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utilitys.DissmissProgressDialog();
						Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));	
					}
				});
			request.setTag(TAG_REQUEST_QUEUE);
			mQueue.add(request);
			mQueue.start();	
	}
	
    private void sendRequests() {
        Session session = Session.getActiveSession();
        // Without an open session nothing is requested, no progress dialog is shown, and the list
        // keeps whatever adapter it had.
        if (session != null && session.isOpened()) {
			Utilitys.ShowProgressDialog(getActivity());
			// Returns the current user's friends sorted by name; only uid, name, sex and
			// pic_square are read from each row below.
			String query="SELECT name, pic_square, sex, meeting_for, meeting_sex, uid FROM user WHERE uid in " +
                    "(SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name";
			
			Bundle params = new Bundle();
			params.putString("q", query);
			params.putString("locale", Locale.getDefault().toString());

			Request request = new Request(session, "/fql", params, HttpMethod.GET,
			        new Request.Callback(){
			            public void onCompleted(com.facebook.Response response) {
							// The reply can arrive after the fragment is detached, when getString
							// and the dialogs would have no activity to use.
							if (getActivity() == null) {
								return;
							}
							if(Utilitys.Debug){
								Log.i(Utilitys.TAG_LOG, "Result: " + response.toString());
							}
			                GraphObject go = response.getGraphObject();
			                if (go == null) {
			                	Utilitys.DissmissProgressDialog();
			                	Utilitys.ShowErrorDialog(getActivity(), getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
			                	return;
			                }
							if(Utilitys.Debug){
			                Log.i(Utilitys.TAG_LOG, ""+go.toString());
							}
			                JSONObject innerJSONObject = go.getInnerJSONObject();
			                try {
			                	JSONArray array = innerJSONObject.getJSONArray("data");
			                	for(int i = 0; i < array.length();i++){
			                		JSONObject object = (JSONObject)array.get(i);
			                		FriendsData tmp = new FriendsData();
			                		tmp.mFbId = object.getString("uid");
			                		tmp.mName = object.getString("name");
			                		tmp.mSex = object.getString("sex");
			                		tmp.mPicture_url = object.getString("pic_square");
			                		// Friends are appended in the query's name order.
			                		mAdapter.add(tmp);
			                	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			                /* handle the result */
			        		Utilitys.DissmissProgressDialog();
			        		// Both callbacks run on the main thread, so setListAdapter on the next
			        		// line always runs before the server reply is handled, and that reply
			        		// can then reach getListAdapter() and its filter.
			        		getMemberList();
			        		setListAdapter(mAdapter);
			            }
			            
			        });
			Request.executeBatchAsync(request);        
        }
    }

    @Override
	public boolean onQueryTextChange(String newText) {
		if (getListAdapter() == null) {
			return false;
		}
		// An empty query becomes a null filter, which the adapter's filter receives in place of an
		// empty string.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		((ListFriendsAdapter) getListAdapter()).getFilter().filter(newFilter);
		setSelection(0);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Same filtering as onQueryTextChange, with an analytics event added when the search
		// button is pressed.
		String curFilter = null;
		if (getListAdapter() == null) {
			return false;
		}
		
		beeechAnalytics.getInstance().trackEvent("LoveFriendsPickViewController", "searchbtn", null);
		
		if(!TextUtils.isEmpty(query))
			curFilter = query;
		((ListFriendsAdapter) getListAdapter()).getFilter().filter(curFilter);
		setSelection(0);
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Supplies the sortmenu item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.friendssortmenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case R.id.sortmenu:
				// The item index picked here selects the case below: 0 clears the sex filter, 1
				// and 2 pass a fixed sex value to it.
				final CharSequence[] items = { " All ", " female ", " male " };
	
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Select The Sex");
				builder.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Before an adapter is set this switches on -1, which matches no
								// case, so the pick only closes the dialog.
								switch (getListAdapter() == null ? -1 : item) {
								case 0:
									((ListFriendsAdapter) getListAdapter()).getSexFilter().filter(null);
									setSelection(0);
									break;
								case 1:
									((ListFriendsAdapter) getListAdapter()).getSexFilter().filter("女性");
									setSelection(0);
									break;
								case 2:
									((ListFriendsAdapter) getListAdapter()).getSexFilter().filter("男性");
									setSelection(0);
									break;
								}
								if (sexDialog != null) {
									sexDialog.dismiss();
								}
	
							}
						});
				// Stored before show so the click listener can dismiss this same dialog.
				sexDialog = builder.create();
				sexDialog.show();
			break;
			default:
				// Other menu items go to the fragment's default handling, whose result is
				// returned.
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

}
