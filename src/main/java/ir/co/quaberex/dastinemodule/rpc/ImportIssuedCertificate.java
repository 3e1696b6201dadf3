/*
 * Answers ImportIssuedCertificate as unsupported by writing E_NOT_SUPPORTED's toString() text
 * directly into Result; no PIN is asked for or cleared.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ImportIssuedCertificate")
public interface ImportIssuedCertificate {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }

}
