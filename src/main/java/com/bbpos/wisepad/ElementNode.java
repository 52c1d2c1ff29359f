/*
 * Mutable tree node of public fields: name, value, type, required flag and child nodes.
 */
package com.bbpos.wisepad;

import java.util.List;

final class ElementNode {
	public String name;
	public String value;
	public String type;
	public boolean required;
	public List<ElementNode> children;
}
