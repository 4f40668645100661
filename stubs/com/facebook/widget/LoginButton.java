/*
 * Stand-in for the Facebook SDK's LoginButton. A click while signed out signs in the account that
 * the setting facebook.account names (a plain sign-in, see Session), fetches /me and hands the user
 * to the callback; a click while signed in closes the session and hands it null.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> onClick());
        showState();
    }

    /** The plain sign-in grants what is asked: nothing to keep. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    private void onClick() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.close();
            showState();
            if (userInfoChangedCallback != null) {
                userInfoChangedCallback.onUserInfoFetched(null);
            }
            return;
        }
        session = Session.openForAccount(System.getProperty("facebook.account"));
        showState();
        Bundle params = new Bundle();
        params.putString("fields", "id,name,gender");
        Request.executeBatchAsync(new Request(session, "/me", params, HttpMethod.GET, response -> {
            if (userInfoChangedCallback != null) {
                userInfoChangedCallback.onUserInfoFetched(response.getGraphObject() == null
                        ? null : new GraphUser(response.getGraphObject().getInnerJSONObject()));
            }
        }));
    }

    private void showState() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "ログアウト" : "Facebookでログイン");
    }
}
