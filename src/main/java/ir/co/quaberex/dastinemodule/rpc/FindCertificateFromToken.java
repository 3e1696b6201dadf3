/*
 * Asks the card's crypto layer for a certificate through findCertificateFromToken, with no PIN
 * prompt. keyUsages and issuer are deserialized but are not passed to the call.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

import java.security.cert.CertificateEncodingException;

@Command("FindCertificateFromToken")
public interface FindCertificateFromToken {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.findCertificateFromToken());
            } catch (CertificateEncodingException cee) {
                cee.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            }

        }
    }

    class Request extends DastineRPC {
        @SerializedName("keyUsages")
        String keyUsages;

        @SerializedName("issuer")
        String issuer;
    }
}
