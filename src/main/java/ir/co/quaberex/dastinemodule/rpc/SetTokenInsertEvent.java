/*
 * Handles SetTokenInsertEvent by registering globalHandler with the connection's crypto object
 * through setPermisionEvent and reporting that call's return value as the result.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("SetTokenInsertEvent")
public interface SetTokenInsertEvent {
    class Request extends DastineRPC {
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.setPermisionEvent(globalHandler));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
