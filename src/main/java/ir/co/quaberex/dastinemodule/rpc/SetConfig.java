/*
 * Handles SetConfig by parsing the request's config string into an AppConfig and storing it on the
 * connection's ConnectionData, which replaces any earlier config. When that config reports that an
 * app update is needed, UpdateMessageActivity is opened on the main thread.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.UpdateMessageActivity;
import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.model.AppConfig;

import util.ApplicationContextWrapper;

@Command("SetConfig")
public interface SetConfig {
    class Request extends DastineRPC {
        @SerializedName("config")
        String config;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            // Requires request.connectionData to be non-null. The new AppConfig replaces whatever
            // config the connection held before.
            request.connectionData.config = new AppConfig(request.config);
            Log.wtf("PKI", "Congig is loaded");

            if (request.connectionData.config.checkAppUpdate()) {
                // The activity start is posted to the main-thread executor, so the constructor
                // returns without waiting for it.
                ArchTaskExecutor.getMainThreadExecutor().execute(() -> {
                    Intent intent = new Intent(ApplicationContextWrapper.getContext(),
                            UpdateMessageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationContextWrapper.getContext().startActivity(intent);
                });
            }
        }

        /**
         * Overridden as a no-op, so any setResult call on this response leaves its result
         * unchanged.
         */
        @Override
        public void setResult(int result) {
        }
    }
}
