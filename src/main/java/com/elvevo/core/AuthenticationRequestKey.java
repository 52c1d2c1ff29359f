/*
 * Key type that only forwards to the StandardKey constructors, with or without context data.
 */
package com.elvevo.core;

class AuthenticationRequestKey extends StandardKey {
    public AuthenticationRequestKey() {
        super();
    }

    public AuthenticationRequestKey(String contextData) {
        super(contextData);
    }
}
