/*
 * Lists two audio modes, SILENCE and LENGTH, with no attached data.
 */
package com.bbpos.command;

enum AudioMode {
    SILENCE, LENGTH
}
