/*
 * Answers SelectCertificateFromFileBySubject as unsupported: E_NOT_SUPPORTED's toString() text
 * goes directly into Result, bypassing setResult.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("SelectCertificateFromFileBySubject")
public interface SelectCertificateFromFileBySubject {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }
}
