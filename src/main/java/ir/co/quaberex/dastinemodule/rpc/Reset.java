/*
 * Clears the cached PIN, then records the result of crypto.reset() through setResult.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("Reset")
public interface Reset {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            // Cleared before the reset, so later commands no longer find the old PIN in
            // connectionData.
            request.connectionData.globalPin = "";
            setResult(request.connectionData.crypto.reset());
        }
    }

    class Request extends DastineRPC {

    }
}
