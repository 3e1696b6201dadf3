/*
 * Reads a custom field from the card by index. An empty index answers
 * E_READCUSTOMFIELD_FILE_NOT_FOUND at once; otherwise askForPin waits for a PIN, and
 * crypto.readCustomField gets the index and the cached PIN.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("ReadCustomField")
public interface ReadCustomField {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            if ("".equals(request.index))
            {
                // Returning here skips askForPin, so no PIN window opens for an empty index.
                Result = DastineErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND.toString();
                return;
            }
            // A null index skips the check above and is read like any other.
            askForPin(request.connectionData, request.command);
            try {
                setResult(request.connectionData.crypto.readCustomField(request.index, request.connectionData.globalPin));
            } catch (Exception e) {
                // Any exception from the read answers E_UNKNOWN instead of propagating.
                e.printStackTrace();
                setResult(DastineErrorCode.E_UNKNOWN.getValue());
            }
        }
    }

    class Request extends DastineRPC {
        @SerializedName("index")
        String index;

    }
}
