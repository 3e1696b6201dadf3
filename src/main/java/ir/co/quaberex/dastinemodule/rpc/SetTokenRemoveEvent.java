/*
 * Handles SetTokenRemoveEvent by registering globalHandler with the connection's crypto object
 * through setRemoveEvent and using that call's return value as the result.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("SetTokenRemoveEvent")
public interface SetTokenRemoveEvent {
    class Request extends DastineRPC {
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.setRemoveEvent(globalHandler));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
