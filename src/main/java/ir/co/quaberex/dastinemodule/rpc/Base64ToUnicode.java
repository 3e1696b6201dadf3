/*
 * Answers the Base64ToUnicode command with the base response: connection data is copied, Result
 * stays at its default "0", and no conversion is done.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("Base64ToUnicode")
public interface Base64ToUnicode {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }
    class Request extends DastineRPC {

    }
}
