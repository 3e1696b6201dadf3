/*
 * Reads the card serial number with readCardSerialNumber. No askForPin call comes first, so no PIN
 * is needed or cached, and any exception is printed and answered with E_UNKNOWN.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadSerialNumber")
public interface ReadSerialNumber {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.readCardSerialNumber());
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            }
        }
    }

    class Request extends DastineRPC {

    }
}
