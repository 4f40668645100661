/*
 * Stand-in for the Facebook SDK's Graph API request: it sends the call (path, parameters and the
 * session's token) over HTTP to the Graph address that the setting facebook.graph names, parses
 * the JSON answer and calls back on the main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            // Unlike the SDK, which sends all requests as one batch call and returns a
            // RequestAsyncTask, this stub runs each request on its own thread and returns nothing,
            // so callbacks can arrive in any order.
            new Thread(request::execute).start();
        }
    }

    private void execute() {
        Response response;
        try {
            Uri.Builder uri = Uri.parse(System.getProperty("facebook.graph", "https://graph.facebook.com") + graphPath).buildUpon();
            for (String key : parameters.keySet()) {
                uri.appendQueryParameter(key, parameters.getString(key));
            }
            uri.appendQueryParameter("access_token", session.getAccessToken());
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                in.transferTo(body);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            response = json.has("error") ? new Response(null, json.toString()) : new Response(new GraphObject(json), null);
        } catch (Exception e) {
            response = new Response(null, e.toString());
        }
        final Response completed = response;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(completed));
    }
}
