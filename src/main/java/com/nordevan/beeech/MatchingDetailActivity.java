/*
 * Shows one matched user: a profile picture loaded with Volley, their message or a default line
 * with their name, and a like or love mark. All data come from intent extras in onCreate. Two
 * buttons open the user's profile and a message composer, each trying app URI schemes first and
 * falling back to web URLs when no activity handles them. The request queue made in onCreate is
 * cancelled and stopped in onDestroy.
 */
package com.nordevan.beeech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;

public class MatchingDetailActivity extends Activity implements OnClickListener {

	/**
	 * Backed by mQueue and a BitmapLruCache, so loading the same URL again can be served from
	 * memory.
	 */
	private ImageLoader					mImageLoader;
	
	private String			mFacebookId;
	private String			mToFacebookId;
	private String			mName;
	/**
	 * "F" or "L" in any case picks the like or love mark; null or any other value hides the mark.
	 */
	private String			mConnected;
	private String			mMessage;
	private TextView		composer;
	private Button			btn_goto_msg;

	private RequestQueue	mQueue;
	private TextView status;

	/**
	 * Tag handed to cancelAll in onDestroy, which cancels only requests tagged with this same
	 * object.
	 */
	private static final Object	TAG_REQUEST_QUEUE = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.matchingdetail);
		mQueue = Volley.newRequestQueue(this);
		
		beeechAnalytics.getInstance().trackActivity("MatchingDetailViewController");
		
        ImageCache imageCache = new BitmapLruCache();
        mImageLoader = new ImageLoader(mQueue, imageCache);
		
        Intent intent = this.getIntent();
		mFacebookId = intent.getStringExtra("fbID");
		mToFacebookId = intent.getStringExtra("tofbID");
		mName = intent.getStringExtra("name");
		mConnected = intent.getStringExtra("status");
		mMessage = intent.getStringExtra("message");

		
		btn_goto_msg = (Button) this.findViewById(R.id.goto_msg);
		btn_goto_msg.setOnClickListener(this);
		
		// コンポーザーの表示とか
		composer = (TextView) this.findViewById(R.id.composer);
		// A null or empty message falls back to the default text built from mName.
		if(mMessage != null && !mMessage.equalsIgnoreCase("")){
			composer.setText(mMessage);
		}else{
			composer.setText(this.getString(R.string.MATCHING_MSG_NONE, mName));
		}
		         
		ImageView img = (ImageView) this.findViewById(R.id.photo);

		// Requests a 480x480 picture of the matched user; the listener shows a progress drawable
		// while loading and an alert icon on error.
		String url = "https://graph.facebook.com/" + this.mToFacebookId + "/picture?width=480&height=480";
		ImageListener listener = ImageLoader.getImageListener(
			img, android.R.drawable.progress_horizontal, android.R.drawable.ic_dialog_alert);
		img.setTag(mImageLoader.get(url, listener));
		
		//タイムラインへ
		Button fb_btn = (Button) this.findViewById(R.id.fb_btn);
		fb_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				beeechAnalytics.getInstance().trackEvent("MatchingDetailViewController","Go to Facebook Time Line",null);
				// The native app's profile scheme is tried first; if no activity can handle it,
				// ActivityNotFoundException switches to the web profile URL.
				Uri uri = Uri.parse("fb://profile/"+mToFacebookId);
			    Intent it = new Intent(Intent.ACTION_VIEW,uri);
			    try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					uri = Uri.parse("http://www.facebook.com/"+mToFacebookId);
				    Intent wit = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(wit);

				}

			}});
		
		ImageView mark = (ImageView) this.findViewById(R.id.mark);
		if (mConnected != null && mConnected.equalsIgnoreCase("F")) {
			mark.setImageResource(R.drawable.matching_like);
		}else if(mConnected != null && mConnected.equalsIgnoreCase("L")){
			mark.setImageResource(R.drawable.matching_love);
		}else{
			mark.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		beeechAnalytics.getInstance().trackEvent("MatchingDetailViewController","Go to Facebook Message",null);
		Uri uri = Uri.parse("fb-messenger://compose/"+mToFacebookId);
	    Intent it = new Intent(Intent.ACTION_VIEW,uri);
	    try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			uri = Uri.parse("fb://mailbox/compose/"+mToFacebookId);
		    Intent wit = new Intent(Intent.ACTION_VIEW,uri);
		    try {
				startActivity(wit);
			} catch (ActivityNotFoundException e1) {
				uri = Uri.parse("http://www.facebook.com/messages/"+mToFacebookId);
			    Intent fit = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(fit);
			}

		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling before stop keeps this queue from dispatching requests tagged for this
		// activity after it is destroyed.
		mQueue.cancelAll(TAG_REQUEST_QUEUE);
		mQueue.stop();
	}
}
