/*
 * Decrypts a CMS cipher text with the card. The constructor first waits for a PIN through
 * askForPin, then passes the request's cipher and the cached PIN to crypto.cmsDecrypt.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("CmsDecrypt")
public interface CmsDecrypt {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.cmsDecrypt(request.cipher, request.connectionData.globalPin));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_CMSDECRYPT_DECRYPT_ERROR.getValue());
            }
        }
    }

    class Request extends DastineRPC {
        @SerializedName("cipher")
        String cipher;

    }
}
