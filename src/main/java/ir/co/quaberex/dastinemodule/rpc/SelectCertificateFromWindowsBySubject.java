/*
 * Answers SelectCertificateFromWindowsBySubject with E_NOT_SUPPORTED after copying the request's
 * common data. The request declares no fields of its own.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("SelectCertificateFromWindowsBySubject")
public interface SelectCertificateFromWindowsBySubject {
    class Request extends DastineRPC {
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            // Result is assigned the enum's string form directly, not through setResult.
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }
}
