/*
 * Handles the SelectCertificateFromTokenByUI command by opening CertificateChooseActivity instead
 * of answering at once. The request-based Response constructor passes the request's issuer and
 * keyUsages filters, the TokenByUI select type and the connection id to the activity. It then
 * throws SkipResponseException, so no reply is built from the request. The second constructor
 * builds a SUCCESSFUL response directly from a socket and ConnectionData.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.CertificateChooseActivity;
import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.exception.SkipResponseException;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.util.Constants;

import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

@Command("SelectCertificateFromTokenByUI")
public interface SelectCertificateFromTokenByUI {
    class Request extends DastineRPC {
        @SerializedName("issuer")
        String issuer;
        @SerializedName("keyUsages")
        String keyUsages;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            Intent intent = new Intent(ApplicationContextWrapper.getContext(), CertificateChooseActivity.class);
            // The activity is started from the application context, not from an activity, so
            // NEW_TASK is required or Android's startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(CertificateChooseActivity.EXTRA_ISSUER, request.issuer);
            intent.putExtra(CertificateChooseActivity.EXTRA_KEY_USAGES, request.keyUsages);
            intent.putExtra(CertificateChooseActivity.EXTRA_SELECT_TYPE, CertificateChooseActivity.SelectType.TokenByUI);
            // Without connectionData the activity gets no connection id extra.
            if (request.connectionData != null) {
                intent.putExtra(Constants.ExtraConnectionId, request.connectionData.id);
            }
            ApplicationContextWrapper.getContext().startActivity(intent);

            // Thrown after the activity has started, so this constructor never completes normally
            // and no Response object exists for this request.
            throw new SkipResponseException();
        }

        public Response(WebSocket connSocket, ConnectionData connectionData) {
            this.connection = connSocket;
            this.connectionData = connectionData;
            // The command name is set by hand because there is no request to copy it from.
            this.command = "SelectCertificateFromTokenByUI";
            setResult(DastineErrorCode.SUCCESSFUL.getValue());
        }
    }
}
