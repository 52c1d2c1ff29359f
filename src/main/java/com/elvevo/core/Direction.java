/*
 * Two-valued enum naming a serialize or deserialize direction.
 */
package com.elvevo.core;

enum Direction {
    DESERIALIZE,
    SERIALIZE
}
