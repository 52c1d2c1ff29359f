package com.bbpos.task;

import java.util.List;

/**
 * A tree node with a title, path, selection flag and child list that sorts case-insensitively by
 * sortKey. compareTo throws if either sortKey is null or obj is not a NamedItem.
 */
final class NamedItem
    implements Comparable
{

    public List<NamedItem> children;
    public String path;
    public String sortKey;
    public boolean selected;
    public String title;

    public final int compareTo(Object obj)
    {
        return sortKey.compareToIgnoreCase(((NamedItem)obj).sortKey);
    }
}
