/*
 * Signs request data as CMS on the card once askForPin has a PIN. The data, whether attach is
 * explicitly false, the cached PIN and the hash go to crypto.cmsSign, and any exception answers
 * E_CMSSIGN_SIGN_ERROR.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("CmsSign")
public interface CmsSign {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.cmsSign(request.data, Boolean.FALSE.equals(request.attach), request.connectionData.globalPin, request.hash));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_CMSSIGN_SIGN_ERROR.getValue());
            }
        }
    }

    class Request extends DastineRPC {
        @SerializedName("data")
        String data;
        /**
         * Passed through to cmsSign as its last argument; the code does not read it otherwise.
         */
        @SerializedName("hash")
        String hash;
        /**
         * Only an explicit false detaches the signature; a missing field keeps the content.
         */
        @SerializedName("attach")
        Boolean attach;

    }
}
