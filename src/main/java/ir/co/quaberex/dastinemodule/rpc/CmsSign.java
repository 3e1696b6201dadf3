package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("CmsSign")
public interface CmsSign {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            // Must run first: cmsSign below reads the PIN that askForPin caches in globalPin.
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.cmsSign(request.data, request.attach, request.connectionData.globalPin, request.hash));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class Request extends DastineRPC {
        @SerializedName("data")
        String data;
        @SerializedName("hash")
        String hash;
        /**
         * A field missing from the JSON leaves this false.
         */
        @SerializedName("attach")
        boolean attach;

    }
}
