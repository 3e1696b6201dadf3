/*
 * Answers CheckResult with the base response: connection data is copied, Result stays "0", and
 * nothing is queried from the card.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("CheckResult")
public interface CheckResult {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }

    class Request extends DastineRPC {

    }
}
