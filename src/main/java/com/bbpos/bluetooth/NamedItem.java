/*
 * Public-field entry with label, value, description, selection flag and nested items, sorted
 * case-insensitively by label.
 */
package com.bbpos.bluetooth;

import java.util.List;

final class NamedItem implements Comparable {

    public String label;
    public String value;
    public String description;
    public boolean selected;
    public List items;

    @Override
    public final int compareTo(Object another) {
        NamedItem item1 = this;
        // A non-NamedItem argument throws ClassCastException.
        NamedItem item2 = (NamedItem) another;
        return item1.label.compareToIgnoreCase(item2.label);
    }
}
