/*
 * Handles UnblockPIN by opening UnblockPinActivity on the main thread, with the connection id
 * attached when there is one. It then throws SkipResponseException, so the request produces no
 * immediate reply.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.UnblockPinActivity;
import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.exception.SkipResponseException;
import ir.co.quaberex.dastinemodule.util.Constants;

import util.ApplicationContextWrapper;

@Command("UnblockPIN")
public interface UnblockPIN {

    class Request extends DastineRPC {
        @SerializedName("token")
        String token;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            // The activity start is posted to the main-thread executor, so it runs after this
            // constructor has already thrown below.
            ArchTaskExecutor.getMainThreadExecutor().execute(() -> {
                Intent intent = new Intent(ApplicationContextWrapper.getContext(),
                        UnblockPinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This check runs inside the posted task, so connectionData is read when that task
                // executes, not when the request arrived.
                if (request.connectionData != null) {
                    intent.putExtra(Constants.ExtraConnectionId, request.connectionData.id);
                }
                ApplicationContextWrapper.getContext().startActivity(intent);

            });

            // This is reached as soon as the task is posted, so the constructor never completes
            // normally.
            throw new SkipResponseException();
        }

    }
}
