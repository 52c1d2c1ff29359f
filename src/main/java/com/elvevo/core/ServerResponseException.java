/*
 * Checked exception carrying the server's JSON reply, so handleError can choose a CoreError from
 * its fields.
 */
package com.elvevo.core;

import org.json.JSONObject;

class ServerResponseException extends Exception {
    private JSONObject response;

    public ServerResponseException(JSONObject r) {
        this.response = r;
    }

    public JSONObject getResponse() {
        return this.response;
    }
}
