/*
 * Answers SelectCertificateFromFileByUI as unsupported by writing E_NOT_SUPPORTED's toString()
 * text straight into Result; no UI is shown.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("SelectCertificateFromFileByUI")
public interface SelectCertificateFromFileByUI {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }
}
