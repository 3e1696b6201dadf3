/*
 * Returns the card's face image string from readFaceImage after askForPin. The read sits outside
 * the try, so its exceptions leave the constructor; only setResult is guarded, and it is retried
 * with the same value.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadFaceImage")
public interface ReadFaceImage {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            String result = request.connectionData.crypto.readFaceImage(request.connectionData.globalPin);
            try {
                setResult(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                setResult(result);
            }
        }

    }

    class Request extends DastineRPC {

    }
}
