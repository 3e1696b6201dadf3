/*
 * Returns the card's fingerprint image after askForPin, as Base64 with 8 bytes cut from the start
 * and 2 from the end of the decoded data.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinemodule.annotations.Command;

import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;

@Command("ReadFingerprintImage")
public interface ReadFingerprintImage {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            askForPin(request.connectionData, request.command);
            String result = request.connectionData.crypto.readFingerprintImage(request.connectionData.globalPin);
            try {
                byte [] j2kImage = Base64.decode(result);
                // Example: 100 decoded bytes keep indexes 8 to 97, which is 90 bytes. If decoding
                // or cutting throws, the untrimmed string is sent instead.
                byte [] cutJ2kEnd = Arrays.copyOfRange(j2kImage, 8, j2kImage.length - 2);
                setResult(new String(Base64.encode(cutJ2kEnd)));
            } catch (Exception ex) {
                ex.printStackTrace();
                setResult(result);
            }
        }

    }

    class Request extends DastineRPC {

    }
}
