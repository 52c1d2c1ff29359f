package com.elvevo.core;

/**
 * Request for an authentication key (security/authenticationRequest); signed with the temporary key.
 */
class AuthenticationRequest extends StandardRequest {
}
