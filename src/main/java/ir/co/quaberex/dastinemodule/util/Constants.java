/*
 * Keys for intent extras that carry a connection ID and a command.
 */
package ir.co.quaberex.dastinemodule.util;

public interface Constants {
    String ExtraConnectionId = "ExtraConnectionId";
    String ExtraCommand = "ExtraCommand";
}
