/*
 * Lists key algorithms with integer codes; RSA, code 0, is the only one.
 */
package ir.co.quaberex.dastinelib;

public enum KeyAlgorithm {

    RSA(0);

    private int value;

    KeyAlgorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
