/*
 * Answers ReadIDinCardsSerialNumber as unsupported, writing E_NOT_SUPPORTED's toString() text
 * straight into Result without going through setResult.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadIDinCardsSerialNumber")
public interface ReadIDinCardsSerialNumber {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }
}
