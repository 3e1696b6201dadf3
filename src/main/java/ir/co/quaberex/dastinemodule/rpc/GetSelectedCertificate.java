/*
 * Returns the card's selected certificate from crypto.getSelectedCertificate, without a PIN
 * prompt.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

import java.security.cert.CertificateEncodingException;

@Command("GetSelectedCertificate")
public interface GetSelectedCertificate {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.getSelectedCertificate());
            } catch (CertificateEncodingException cee) {
                cee.printStackTrace();
            }
        }
    }

    class Request extends DastineRPC {

    }
}
