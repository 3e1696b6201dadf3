/*
 * Declares a checked exception that carries no message, cause or fields.
 */
package ir.co.quaberex.dastinelib;

public class LicenseException extends Exception {
}
