/*
 * Selects a certificate on the card by the request's subjectDn and answers with the crypto layer's
 * result string.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

import java.security.cert.CertificateEncodingException;

@Command("SelectCertificateFromTokenBySubject")
public interface SelectCertificateFromTokenBySubject {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                // Only subjectDn reaches the token, and no PIN is asked for. A failure answers
                // E_UNKNOWN.
                setResult(request.connectionData.crypto.selectCertificateBySubject(request.subjectDn));
            } catch (CertificateEncodingException cee) {
                // Encoding errors are caught ahead of the general catch, and both branches print
                // the stack trace.
                cee.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            }

        }
    }

    /**
     * keyUsages and issuer arrive from the JSON alongside subjectDn, but the response leaves them
     * unread.
     */
    class Request extends DastineRPC {
        @SerializedName("subjectDn")
        String subjectDn;

        @SerializedName("keyUsages")
        String keyUsages;

        @SerializedName("issuer")
        String issuer;
    }
}
