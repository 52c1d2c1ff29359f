/*
 * Names the SHA-2 digest variants. getAlgorithmName returns the constant's own name, such as
 * SHA_512.
 */
package com.elvevo.core;

enum DigestAlgorithm {
    SHA_256,
    SHA_384,
    SHA_512;

    public String getAlgorithmName() {
        return this.name();
    }
}
