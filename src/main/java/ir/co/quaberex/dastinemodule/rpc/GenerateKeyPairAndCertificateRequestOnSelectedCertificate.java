/*
 * Answers GenerateKeyPairAndCertificateRequestOnSelectedCertificate as unsupported by writing
 * E_NOT_SUPPORTED's toString() text straight into Result, so no PIN is asked for or cleared.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("GenerateKeyPairAndCertificateRequestOnSelectedCertificate")
public interface GenerateKeyPairAndCertificateRequestOnSelectedCertificate {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Result = DastineErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

    /**
     * subjectDn, keyLen and token are read from the JSON, but the response never uses them.
     */
    class Request extends DastineRPC {
        @SerializedName("subjectDn")
        String subjectDn;

        @SerializedName("keyLen")
        String keyLen;

        @SerializedName("token")
        String token;
    }
}
