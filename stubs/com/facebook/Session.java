/*
 * Stand-in for the Facebook SDK's Session (the SDK can't be had here): a plain sign-in of the
 * account that the setting facebook.account names. Its access token is that account's id, which
 * the Graph API replacement (stubs/net/beeech/server) takes to know who is signed in.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    static final List<StatusCallback> callbacks = new ArrayList<>();

    private final String accessToken;
    private SessionState state = SessionState.CLOSED;

    private Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Signs the account in and makes its session the active one. */
    public static Session openForAccount(String account) {
        Session session = new Session(account);
        setActiveSession(session);
        session.setState(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    String getAccessToken() {
        return accessToken;
    }

    public void close() {
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, null);
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + "}";
    }
}
