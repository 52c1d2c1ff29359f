/*
 * Abstract JsonRecord with no members of its own, for subclasses to extend.
 */
package com.elvevo.core;

abstract class BaseMethod extends JsonRecord {
}
