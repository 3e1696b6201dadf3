/*
 * Answers ImportIssuedCertificateOnSelectedCertificate as unsupported: E_NOT_SUPPORTED's
 * toString() text is stored in Result directly, so setResult's PIN clearing never runs.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ImportIssuedCertificateOnSelectedCertificate")
public interface ImportIssuedCertificateOnSelectedCertificate {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }

}
