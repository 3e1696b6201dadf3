/*
 * Handles the DastineIsAlive ping without a reply: after copying connection data the constructor
 * throws SkipResponseException, so construction never completes.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.exception.SkipResponseException;

@Command("DastineIsAlive")
public interface DastineIsAlive {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            throw new SkipResponseException();
        }
    }

    class Request extends DastineRPC {

    }
}
