/*
 * Answers CheckToken as unsupported by writing E_NOT_SUPPORTED's toString() text straight into
 * Result, which bypasses setResult and its clearing of the cached PIN.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("CheckToken")
public interface CheckToken {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    class Request extends DastineRPC {

    }
}
