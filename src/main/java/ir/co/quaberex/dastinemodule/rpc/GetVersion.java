/*
 * Reports the crypto layer's version string, logging each step under the "PKI" tag; no PIN is
 * asked for.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.util.Log;

import ir.co.quaberex.dastinemodule.annotations.Command;

@Command("GetVersion")
public interface GetVersion {
    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            Log.wtf("PKI", "GetVersion");
            if (request.connectionData.crypto == null)
                Log.wtf("PKI", "null");
            // The version is fetched outside the try, so an exception from getVersion leaves the
            // constructor; the catch covers only setResult, which it retries with the same value.
            String result = request.connectionData.crypto.getVersion();
            Log.wtf("PKI", "GetVersion Result: " + result);
            try {

                setResult(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.wtf("PKI", "GetVersion exeption: " + ex.toString());
                setResult(result);
            }
        }

    }

    class Request extends DastineRPC {

    }
}
