/*
 * Three modes keyed by an int code; assignByCode scans them and returns null for any other code,
 * such as 5.
 */
package com.ralnenor.models;

public enum SuperUserMode {
    PRODUCTION(0), STAGING(1), CUSTOM(2);

    int code;

    SuperUserMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SuperUserMode assignByCode(int code) {
        for (SuperUserMode value : SuperUserMode.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
