package com.elvevo.core;

/**
 * Customer details to add to a processed transaction; unset email or mobile stay empty and are not
 * sent.
 */
public class CoreUpdate {
    private String uniqueRef;
    /**
     * The fields start empty and setters map null to empty, so the getters never return null.
     */
    private String email = "";
    private String mobile = "";

    /**
     * uniqueRef is not checked and cannot be changed after construction.
     */
    public CoreUpdate(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }
    public String getMobile() {
        return mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile == null ? "" : mobile;
    }
}
