/*
 * Lets the user choose one of two connection types toward another person, attach a message, and
 * submit it, then notifies that person through the Facebook Graph API. The ids, current status and
 * message come in as Intent extras in onCreate, which also loads the target's profile picture and
 * selects the button matching the incoming status. Tapping either status button runs onClick,
 * which validates and URL-encodes the text, asks for confirmation, and sends a GET whose JSON
 * "Status" decides what happens next. On status 1, sendFacebookMsg chains a token request and a
 * notification POST, and each of its outcomes dismisses the progress dialog and finishes the
 * activity. Every request carries TAG_REQUEST_QUEUE so onDestroy can cancel them all at once.
 */
package com.nordevan.beeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostConnectActivity extends Activity implements View.OnClickListener {

    /**
     * Tag object shared by every request this activity queues; its identity alone lets onDestroy
     * cancel exactly these requests.
     */
    private final static Object TAG_REQUEST_QUEUE = new Object();
    private RequestQueue mQueue;
    private EditText composer;
    private String mFacebookId;
    private String mToFacebookId;
    private String mName;
    private TextView status;
    /**
     * Connection code sent to the server: "F" for the like button, "L" for the love button, or the
     * incoming status extra until one is tapped.
     */
    private String mConnected;
    private String mMessage;
    private ImageLoader mImageLoader;
    private Button btn_like;
    private Button btn_love;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postconnect);
        mQueue = Volley.newRequestQueue(this);

        beeechAnalytics.getInstance().trackActivity("PostComposerViewController");


        // The ImageLoader keeps decoded bitmaps in this cache, so repeated loads of the same
        // picture URL can skip the network.
        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        mImageLoader = new ImageLoader(mQueue, imageCache);
        Intent intent = getIntent();
        mFacebookId = intent.getStringExtra("fbID");
        mToFacebookId = intent.getStringExtra("tofbID");

        mName = intent.getStringExtra("name");
        mConnected = intent.getStringExtra("status");
        mMessage = intent.getStringExtra("message");

        btn_like = (Button) findViewById(R.id.button_like);
        btn_like.setTag("like");
        btn_love = (Button) findViewById(R.id.button_love);
        btn_love.setTag("love");


        btn_love.setOnClickListener(this);
        btn_like.setOnClickListener(this);

        // The status extra picks the preselected button case-insensitively; for example "l"
        // selects love. Null or any other value leaves both unselected.
        if(mConnected != null && mConnected.equalsIgnoreCase("F")) {
            btn_like.setSelected(true);
            btn_love.setSelected(false);
        }else if(mConnected != null && mConnected.equalsIgnoreCase("L")) {
            btn_love.setSelected(true);
            btn_like.setSelected(false);
        }else {
            btn_love.setSelected(false);
            btn_like.setSelected(false);
        }

        composer = (EditText) findViewById(R.id.composer);
        composer.setHint(getString(R.string.POST_MSG_PLACEHOLDER));
        // Any non-empty message, even one made only of spaces, is shown as-is; null or "" falls
        // back to the default text.
        if(mMessage != null && !mMessage.equalsIgnoreCase("")){
            composer.setText(mMessage);
        }else{
            composer.setText(getString(R.string.POST_MSG_DEFAULT));
        }

        // photo
        ImageView img = (ImageView) findViewById(R.id.photo);

        String imageUrl = "https://graph.facebook.com/"+mToFacebookId+"/picture?width=480&height=480";
        // The view shows the progress drawable while loading and the alert drawable if the request
        // fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(img,android.R.drawable.progress_horizontal,android.R.drawable.ic_dialog_alert);
        // Keeping the returned ImageContainer on the view holds a handle to the in-flight image
        // request.
        img.setTag(mImageLoader.get(imageUrl,listener));

        // Facebook
        Button fb_btn = (Button) findViewById(R.id.fb_btn);
        fb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                beeechAnalytics.getInstance().trackEvent("PostComposerViewController","Go to Facebook Time Line",null);

                // アプリ起動
                Uri uri = Uri.parse("fb://profile/" + mToFacebookId);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // アプリが無ければWEB版を開く
                    uri = Uri.parse("http://www.facebook.com/" + mToFacebookId);
                    i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }
        });

    }

    /**
     * Shared handler for the like and love buttons; the view tag set in onCreate decides the
     * status, so a tap both picks the status and starts sending.
     */
    @Override
    public void onClick(View v) {

        // ステータスタグによる処理
        if (v.getTag().equals("like")) {
            mConnected = "F";
            beeechAnalytics.getInstance().trackEvent("PostComposerViewController","push like",null);

        } else if (v.getTag().equals("love")) {
            mConnected = "L";

            beeechAnalytics.getInstance().trackEvent("PostComposerViewController","push love",null);

        }

        // Blocks sending when no status is known, and shows an error instead of calling the
        // server.
        if(mConnected == null || mConnected.equalsIgnoreCase("")){
            Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_ERROR_STATUS_NONE));
            return;
        }

        // Counts characters currently in the EditText: 150 passes, 151 is rejected before any
        // encoding or network work.
        if(composer.length() > 150){
            Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_ERROR_MSG_OVER));
            return;
        }

        String newMsg = "";
        try {
            // Form-encodes the text so it can sit in the query string; for example "hi there"
            // becomes "hi+there". On failure an error dialog appears and newMsg keeps its empty
            // value.
            newMsg = URLEncoder.encode(composer.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {

            Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
            e.printStackTrace();
        }

        // Anonymous listeners can only capture final locals, and newMsg is reassigned above, so a
        // final copy is taken.
        final String sendMsg = newMsg;

        // Not cancelable, so the dialog closes only through its two buttons; only the send button
        // reaches the network.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PostConnectActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.MATCHING_OPEN_TITLE))
                .setMessage(getString(R.string.POST_DIALOG_TITLE))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.DIALOG_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                })
                .setPositiveButton(getString(R.string.POST_DIALOG_SEND), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The progress dialog stays up until a response path dismisses it, which
                        // for status 1 happens inside sendFacebookMsg.
                        Utilitys.ShowProgressDialog(PostConnectActivity.this);
                        String PostURL = null;

                            try {

                                // Query parameters carry the sender id, the value Utilitys.SHA1
                                // returns for that id, the target id, the F/L code and the encoded
                                // message.
                                PostURL =Utilitys.BEEECH_CONREQ +
                                        "?FBID=" + mFacebookId +
                                        "&Digest=" +Utilitys.SHA1(mFacebookId) +
                                        "&FreID=" + mToFacebookId +
                                        "&Connection=" + mConnected +
                                        "&Message=" + sendMsg;

                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            JsonObjectRequest newLike = new JsonObjectRequest(Request.Method.GET, PostURL, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    // Starts outside the known codes so a reply without a readable
                                    // "Status" falls to the default failure branch.
                                    int status = 9999;

                                    if(response.toString() == ""){

                                        Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_DIALOG_FAILED));

                                    } else {

                                        if(Utilitys.Debug)Log.d(Utilitys.TAG_LOG,"Status response : " + response.toString());
                                        try {
                                            status = response.getInt("Status");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Only 1 counts as success and moves on to the
                                        // notification; 2 and every other code dismiss the
                                        // progress dialog and report failure.
                                        switch(status){
                                            case 1:
                                                // notify the friend through Facebook
                                                sendFacebookMsg();
                                                break;
                                            case 2:
                                                Utilitys.DissmissProgressDialog();
                                                Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_DIALOG_FAILED));
                                                break;
                                            default:
                                                Utilitys.DissmissProgressDialog();
                                                Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_DIALOG_FAILED));
                                                break;
                                        }
                                    }

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Utilitys.DissmissProgressDialog();
                                    Utilitys.ShowErrorDialog(PostConnectActivity.this,getString(R.string.POST_DIALOG_FAILED));
                                }
                            });

                            // Tagged so onDestroy cancels it if the activity goes away before the
                            // reply arrives.
                            newLike.setTag(TAG_REQUEST_QUEUE);
                            mQueue.add(newLike);
                            mQueue.start();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Needs an open Facebook Session; otherwise it skips notification and just dismisses the
     * progress dialog and finishes.
     */
    private void sendFacebookMsg(){

        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {

            // Facebookアプリのアクセストークンを取得するURL
            String PostURL = "https://graph.facebook.com/oauth/access_token?client_id=" + getString(R.string.app_id) +
                    "&client_secret=" + getString(R.string.app_secret) + "&grant_type=client_credentials";

            StringRequest sr = new StringRequest(Request.Method.GET, PostURL,new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Expects a reply of the form "access_token=XYZ" and drops the 13-character
                    // prefix, leaving "XYZ" for the notification request.
                    final String appToken =  response.substring("access_token=".length());

                    // Graph API endpoint that posts a notification to the target user.
                    String notifyURL = "https://graph.facebook.com/" + mToFacebookId + "/notifications";

                    // Second request, started only after the token arrives; success and failure
                    // both dismiss the progress dialog and close the screen.
                    StringRequest sr = new StringRequest(Request.Method.POST, notifyURL,new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            beeechAnalytics.getInstance().trackEvent("PostComposerViewController","can post facebook notice",null);

                            Utilitys.DissmissProgressDialog();
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utilitys.DissmissProgressDialog();
                            finish();
                        }
                    }){

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("access_token", appToken);
                            params.put("template", getString(R.string.MATCHING_NOTIFY_TO_FACEBOOK));
                            params.put("ref", "index.html");
                            return params;
                        }
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Content-Type", "application/x-www-form-urlencoded");
                            return params;
                        }

                    };

                    sr.setTag(TAG_REQUEST_QUEUE);
                    mQueue.add(sr);
                    mQueue.start();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Utilitys.DissmissProgressDialog();
                    finish();
                }
            });

            // The outer token request is tagged the same way so it is cancelled with the rest.
            sr.setTag(TAG_REQUEST_QUEUE);
            mQueue.add(sr);
            mQueue.start();
        } else {
            Utilitys.DissmissProgressDialog();
            finish();
        }
    }

    /**
     * Cancelling by tag before stopping keeps pending callbacks from touching this activity after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.cancelAll(TAG_REQUEST_QUEUE);
        mQueue.stop();
    }

}
