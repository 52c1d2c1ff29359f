package com.bbpos.app.controller;

import java.util.Hashtable;

/** One record the reader keeps (a stored card or transaction entry), as its named values. */
public final class CardRecord {
    public final String name;
    /**
     * The table is kept as given, not copied, so later changes by the caller show through.
     */
    public final Hashtable<String, String> values;

    public CardRecord(String name, Hashtable<String, String> values) {
        this.name = name;
        this.values = values;
    }
}
