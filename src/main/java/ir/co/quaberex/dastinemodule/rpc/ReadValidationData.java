/*
 * Reads the card's validation data with readValidationData once askForPin has a PIN. Any exception
 * answers E_UNKNOWN, and wrong-PIN or 91–99 results clear the cached PIN through setResult.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadValidationData")
public interface ReadValidationData {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.readValidationData(request.connectionData.globalPin));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            }
        }
    }

    class Request extends DastineRPC {

    }
}
