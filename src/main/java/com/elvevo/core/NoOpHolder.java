/*
 * Declares an empty package-private class with no members.
 */
package com.elvevo.core;

class NoOpHolder
{
}
