/*
 * Declares two hooks that subclasses must supply: a seed string and an integer key version.
 */
package util;

abstract class CryptoBase {

    protected abstract String getSmSeed();

    protected abstract int getCmKeyVersion();
}
