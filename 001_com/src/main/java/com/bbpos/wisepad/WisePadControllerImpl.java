/*
 * Declares a final package-private subclass of WisePadController with no members of its own.
 */
package com.bbpos.wisepad;

final class WisePadControllerImpl extends WisePadController {

}
