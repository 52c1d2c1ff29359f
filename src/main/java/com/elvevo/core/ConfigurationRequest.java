package com.elvevo.core;

/**
 * Request for the terminal settings (settings/get); signed with the temporary key.
 */
class ConfigurationRequest extends StandardRequest {
}
