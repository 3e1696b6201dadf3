/*
 * Base type for every command request and response on the WebSocket: Gson maps the JSON keys
 * command, info, Result, certificate and tab, while the socket and ConnectionData stay transient.
 * A Response constructor copies connection data first, may block in askForPin until the shared
 * ConnectionData.globalPin is filled, and records its answer with setResult, which clears that PIN
 * on wrong-PIN codes. SkipResponseException ends a command with no reply.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.GeneralEnterPinActivity;
import ir.co.quaberex.dastinemodule.event.PinTimedOut;
import ir.co.quaberex.dastinemodule.exception.SkipResponseException;
import ir.co.quaberex.dastinemodule.model.ConnectionData;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.WebSocket;

import util.ApplicationContextWrapper;

public class DastineRPC {
    /**
     * Bound to the main looper, so messages sent from worker threads can still show toasts.
     */
    public static final DastineRPC.DastineGeneralHandler globalHandler = new DastineGeneralHandler();
    @SerializedName("command")
    protected String command;
    /**
     * transient keeps the socket and the connection state out of the Gson JSON.
     */
    @Expose(serialize = false, deserialize = false)
    protected transient WebSocket connection;
    @Expose(serialize = false, deserialize = false)
    protected transient ConnectionData connectionData;

    @SerializedName("info")
    protected String info;
    /**
     * A response that never sets a result sends "0".
     */
    @SerializedName("Result")
    protected String Result = "0";
    @SerializedName("certificate")
    protected String certificate;
    @SerializedName("tab")
    protected int tab = -1;

    /**
     * Copies only connection and connectionData; command, info, certificate and tab keep their
     * defaults. Call it before setResult(String), which may write connectionData.globalPin.
     */
    protected void copyDataFromRequest(DastineRPC data) {
        if (data != null) {
            this.connection = data.connection;
            this.connectionData = data.connectionData;
        }
    }

    /**
     * Each of the three factories builds a reply with only command and an error code set, and no
     * connection attached.
     */
    public static DastineRPC notSupported(String cmd) {
        DastineRPC rpc = new DastineRPC();
        rpc.setCommand(cmd);
        rpc.setResult(DastineErrorCode.E_NOT_SUPPORTED.getValue());
        return rpc;
    }

    public static DastineRPC invalidSignature(String cmd) {
        DastineRPC rpc = new DastineRPC();
        rpc.setCommand(cmd);
        rpc.setResult(DastineErrorCode.E_SETCONFIG_INVALID_SIGNATURE.getValue());
        return rpc;
    }

    public static DastineRPC canceledByUser(String cmd) {
        DastineRPC rpc = new DastineRPC();
        rpc.setCommand(cmd);
        rpc.setResult(DastineErrorCode.E_CANCLED_BY_USER.getValue());
        return rpc;
    }

    /**
     * Clears the cached PIN when the text equals E_WRONG_PIN's value or name, or parses to 91–99.
     * Example: "95" clears it; "100" and "abc" (parsed as 0) keep it; null clears nothing.
     */
    public void setResult(String result) {
        Result = result;
        int ret = 0;
        try {
            ret = Integer.parseInt(result);
        } catch (Exception ignored) {

        }

        if (result != null && result.equals(String.valueOf(DastineErrorCode.E_WRONG_PIN.getValue())) ||
                (result != null && result.equals(String.valueOf(DastineErrorCode.E_WRONG_PIN.name())))) {
            connectionData.globalPin = "";
        }

        // Result codes between 91 and 99 also discard the cached PIN
        if (result != null && ret < 100 && ret > 90) {
            connectionData.globalPin = "";
        }
    }

    /**
     * Unlike the String overload, leaves the cached PIN alone for every code.
     */
    public void setResult(int result) {
        Result = String.valueOf(result);
    }

    /**
     * Blocks the calling thread. When runIfNeeded returns true, it polls data.globalPin every 250
     * ms for the configured timeout, read as seconds: 30 s gives 30000 / 250 = 120 polls. A
     * non-empty PIN ends the wait. A null PIN, or one still empty at the end, ends the command
     * with no reply; the empty case posts PinTimedOut first.
     */
    public static void askForPin(ConnectionData data, String command) {
        try {
            if (GeneralEnterPinActivity.runIfNeeded(data, command)) {
                long waitPeriod = 250L; // 250 MilliSeconds
                long total = (((long) data.config.getPinWindowTimeout()) * 1000) / waitPeriod;
                for (long time = 0; time < total; time++) {
                    Thread.sleep(waitPeriod);
                    if (data.globalPin == null)
                        throw new SkipResponseException();
                    if (data.globalPin.length() > 0)
                        break;
                }
                if (data.globalPin != null && data.globalPin.length() == 0) {
                    EventBus.getDefault().post(new PinTimedOut());
                    throw new SkipResponseException();
                }


            }
        } catch (SkipResponseException ex) {
            // Rethrown so the generic catch cannot swallow the no-reply signal; other exceptions
            // are only printed, and the caller continues with whatever PIN is cached.
            throw ex;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public String getCommand() {
        return command;
    }

    public WebSocket getConnection() {
        return connection;
    }

    public ConnectionData getConnectionData() {
        return connectionData;
    }

    public String getInfo() {
        return info;
    }

    public String getResult() {
        return Result;
    }

    public String getCertificate() {
        return certificate;
    }

    public int getTab() { return tab; }
    public void setCommand(String command) {
        this.command = command;
    }

    public void setConnection(WebSocket connection) {
        this.connection = connection;
    }

    public void setConnectionData(ConnectionData connectionData) {
        this.connectionData = connectionData;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setTab(int tab) { this.tab = tab; }


    private final static class DastineGeneralHandler extends Handler {
        public DastineGeneralHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // what values 1, 2 and 3 each show a long toast; other values go only to the base
            // handler.
            if (message.what == 2)
                Toast.makeText(ApplicationContextWrapper.getContext(), "Card Removed", Toast.LENGTH_LONG).show();
            else if (message.what == 1)
                Toast.makeText(ApplicationContextWrapper.getContext(), "Reader Permitted", Toast.LENGTH_LONG).show();
            else if (message.what == 3)
                Toast.makeText(ApplicationContextWrapper.getContext(), "Reader Not Permitted", Toast.LENGTH_LONG).show();
            super.handleMessage(message);
        }
    }
}
