/*
 * Unchecked exception that declares no fields, message or constructors.
 */
package ir.co.quaberex.dastinemodule.exception;

public class CommandNotSpecifiedException extends RuntimeException {
}
