/*
 * Handles Sign by running askForPin and then signing the request's data and hash with the
 * connection's crypto object and its globalPin. The result is the string that sign returns. A
 * second constructor builds a Sign response for a given socket and connection from an already
 * computed data string.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.model.ConnectionData;

import org.java_websocket.WebSocket;

@Command("Sign")
public interface Sign {
    class Request extends DastineRPC {
        @SerializedName("data")
        String data;

        @SerializedName("hash")
        String hash;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            // globalPin is read only after askForPin has run for this connection and command.
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.sign(request.data, request.connectionData.globalPin, request.hash));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Response(WebSocket connSocket, ConnectionData connectionData, String data) {
            this.connection = connSocket;
            this.connectionData = connectionData;
            this.command = "Sign";
            // Uses the String overload of setResult, so the supplied data becomes the result as
            // is.
            setResult(data);
        }
    }
}
