/*
 * Registers the UnicodeToBase64 command. Its response only copies the request's common data and
 * sets nothing else.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("UnicodeToBase64")
public interface UnicodeToBase64 {
    class Request extends DastineRPC {
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }
}
