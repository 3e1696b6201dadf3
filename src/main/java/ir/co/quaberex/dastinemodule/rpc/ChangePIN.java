/*
 * Handles ChangePIN by opening ChangePinActivity on the main thread instead of replying. The
 * constructor posts the launch, then throws SkipResponseException, so construction never completes
 * and no Response object is returned.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.ChangePinActivity;
import ir.co.quaberex.dastinemodule.annotations.Command;
import ir.co.quaberex.dastinemodule.exception.SkipResponseException;
import ir.co.quaberex.dastinemodule.util.Constants;

import util.ApplicationContextWrapper;

@Command("ChangePIN")
public interface ChangePIN {
    class Response extends DastineRPC {
        public Response(final Request rpc) {
            copyDataFromRequest(rpc);
            ArchTaskExecutor.getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ApplicationContextWrapper.getContext(), ChangePinActivity.class);
                    // Without connectionData the extra is left out, so the activity gets no
                    // connection id.
                    if (rpc.connectionData != null)
                        intent.putExtra(Constants.ExtraConnectionId, rpc.connectionData.id);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationContextWrapper.getContext().startActivity(intent);
                }
            });
            throw new SkipResponseException();
        }
    }

    class Request extends DastineRPC {
        @SerializedName("token")
        String token;

    }
}
