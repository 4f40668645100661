/* Stand-in for the Facebook SDK's GraphUser: the signed-in account as /me answers it. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }
}
