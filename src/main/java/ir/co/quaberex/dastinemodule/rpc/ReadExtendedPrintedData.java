/*
 * Reads the card's extended printed data after askForPin supplies a PIN. There is no catch, so an
 * exception from readExtendedPrintedData leaves the constructor.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadExtendedPrintedData")
public interface ReadExtendedPrintedData {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            setResult(request.connectionData.crypto.readExtendedPrintedData(request.connectionData.globalPin));
        }
    }

    class Request extends DastineRPC {

    }
}
