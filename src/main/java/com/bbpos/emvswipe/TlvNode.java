package com.bbpos.emvswipe;

import java.util.List;

/**
 * One TLV item as hex text: tag, the length field as sent, the value, and for a constructed tag
 * (bit 0x20 of its first byte) the items its value holds.
 */
final class TlvNode {
    String tag;
    /**
     * Kept as the hex text of the length field, not a byte count. A long-form length keeps its
     * leading count byte.
     */
    String length;
    String value;
    List<TlvNode> children;

    TlvNode(String tag, String length, String value, List<TlvNode> children) {
        this.tag = tag;
        this.length = length;
        this.value = value;
        this.children = children;
    }
}
