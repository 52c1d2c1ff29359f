/*
 * Error kinds the core reports; AndroidTerminal, for one, sends SETTINGS_MISSING inside an
 * ERROR_PERM event when a device is set up before settings exist.
 */
package com.elvevo.core;

public enum CoreError {

    ERROR_UNKNOWN,
    ERROR_AUTHENTICATION_TOKEN,
    ERROR_CURRENCY_NOT_SUPPORTED,
    ERROR_TRANSACTION,
    ERROR_SERVER,
    ERROR_TIMEOUT,
    ERROR_NETWORK,
    VALIDATION_ERROR,
    ERROR_JSON,
    INCORRECT_SETTINGS_TERMINAL,
    INCORRECT_SETTINGS_SECRET,
    INCORRECT_SETTINGS,
    ERROR_SIGNATURE_NULL,
    ERROR_ORDER_ALREADY_PROCESSED,
    SETTINGS_MISSING,
    ERROR_CONNECTION;
    
}
