/*
 * Routes JSON text messages that arrive on a WebSocket to per-command request and response types,
 * and turns each reply back into JSON. A single shared instance, created once by init with a Gson,
 * holds the serializer used for every message. handleMessage wraps the routing in a lazy RxJava
 * Single that runs on the io scheduler and delivers the JSON reply on the Android main thread.
 * calculateResponse reads the "command" member and answers with invalidSignature when a present
 * connection config reports it is not verified. Otherwise it deserializes the whole message into
 * the matching Request class, attaches the socket and connection data, builds the Response from
 * that request and serializes it. Unknown commands get a notSupported reply instead of an
 * exception.
 */
package ir.co.quaberex.dastinemodule.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.Base64ToUnicode;
import ir.co.quaberex.dastinemodule.rpc.ChangePIN;
import ir.co.quaberex.dastinemodule.rpc.CheckResult;
import ir.co.quaberex.dastinemodule.rpc.CheckToken;
import ir.co.quaberex.dastinemodule.rpc.CmsDecrypt;
import ir.co.quaberex.dastinemodule.rpc.CmsSign;
import ir.co.quaberex.dastinemodule.rpc.DastineIsAlive;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.rpc.FindCertificateFromToken;
import ir.co.quaberex.dastinemodule.rpc.GenerateKeyPairAndCertificateRequestOnSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.GetSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.GetVersion;
import ir.co.quaberex.dastinemodule.rpc.ImportCertificateFromFileToToken;
import ir.co.quaberex.dastinemodule.rpc.ImportIssuedCertificate;
import ir.co.quaberex.dastinemodule.rpc.ImportIssuedCertificateOnSelectedCertificate;
import ir.co.quaberex.dastinemodule.rpc.ReadCustomField;
import ir.co.quaberex.dastinemodule.rpc.ReadExtendedPrintedData;
import ir.co.quaberex.dastinemodule.rpc.ReadFaceImage;
import ir.co.quaberex.dastinemodule.rpc.ReadFingerprintImage;
import ir.co.quaberex.dastinemodule.rpc.ReadIDinCardsSerialNumber;
import ir.co.quaberex.dastinemodule.rpc.ReadPrintedData;
import ir.co.quaberex.dastinemodule.rpc.ReadSerialNumber;
import ir.co.quaberex.dastinemodule.rpc.ReadSignatureImage;
import ir.co.quaberex.dastinemodule.rpc.ReadValidationData;
import ir.co.quaberex.dastinemodule.rpc.Reset;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromFileBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromFileByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsBySubject;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsByUI;
import ir.co.quaberex.dastinemodule.rpc.SetConfig;
import ir.co.quaberex.dastinemodule.rpc.SetIDinCard;
import ir.co.quaberex.dastinemodule.rpc.SetIDinCardIndexForIssuance;
import ir.co.quaberex.dastinemodule.rpc.SetTokenInsertEvent;
import ir.co.quaberex.dastinemodule.rpc.SetTokenRemoveEvent;
import ir.co.quaberex.dastinemodule.rpc.Sign;
import ir.co.quaberex.dastinemodule.rpc.UnblockPIN;
import ir.co.quaberex.dastinemodule.rpc.UnicodeToBase64;

import org.java_websocket.WebSocket;

/**
 * Holds no per-connection state of its own. The socket and ConnectionData come in with each call,
 * so the only thing shared across calls and connections is the Gson.
 */
public final class DastineServerActors {
    /**
     * Set by the first init call and never cleared. It stays null until then, so getInstance
     * returns null if it is called before init.
     */
    private static DastineServerActors instance;
    /**
     * Used both to read each incoming message into its Request type and to write every reply,
     * including the invalidSignature and notSupported ones. Gson instances are thread-safe, which
     * matters because calculateResponse runs on io-scheduler threads.
     */
    private final Gson gson;

    /**
     * Private, so the only way to obtain an instance is through init.
     */
    private DastineServerActors(Gson gson) {
        this.gson = gson;
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their gson argument and
     * return the existing instance, so a caller that passes a differently configured Gson still
     * gets the first one. Synchronizing on the class makes two racing first calls produce a single
     * instance.
     */
    public static synchronized DastineServerActors init(Gson gson) {
        // The null check under the lock keeps init idempotent: only the call that finds no
        // instance stores its gson.
        if (instance == null) {
            instance = new DastineServerActors(gson);
        }
        return instance;
    }

    /**
     * Also synchronized, so a thread calling this after another thread's init sees the fully built
     * instance. It returns null when init has not run.
     */
    public static synchronized DastineServerActors getInstance() {
        return instance;
    }

    /**
     * Nothing is parsed when this is called: the returned Single is cold, so calculateResponse
     * runs once per subscription, and subscribing twice handles the same message twice. The
     * subscriber gets the JSON reply string, or an error for anything calculateResponse throws.
     */
    public Single<String> handleMessage(String message, WebSocket webSocket, ConnectionData connectionData) {
        // fromCallable turns any exception from parsing or from a Request or Response class into
        // onError instead of throwing to the caller. It also needs a non-null value. For a null or
        // empty message calculateResponse returns null, and RxJava 2 reports that as a
        // NullPointerException through onError rather than emitting a value.
        return Single.fromCallable(() -> {
                    return calculateResponse(message, webSocket, connectionData);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> Log.d("debugTag", "onSubscribe: Subscribed to handleMessage"))
                .doOnSuccess(result -> Log.d("debugTag", "onSuccess: Result - " + result))
                .doOnError(throwable -> Log.e("debugTag", "onError: Error occurred", throwable))
                .doOnDispose(() -> Log.d("debugTag", "onDispose: Disposed handleMessage"))
                .doFinally(() -> Log.d("debugTag", "doFinally: Execution completed"));
    }

    /**
     * Builds the reply for one message synchronously and is reached only through handleMessage's
     * callable. It returns null for no input, and an error reply as JSON for unverified
     * connections or unknown commands. Otherwise it returns the serialized Response of the
     * matching command.
     */
    private String calculateResponse(String message, WebSocket webSocket, ConnectionData connectionData) {
        // Keeps null and zero-length input away from the parser. A string of only spaces passes
        // this check and reaches the parser.
        if (message == null || message.length() == 0) return null;
        // Parses the raw text only to read the command. Each case below parses the same text again
        // with gson.fromJson into its own Request class. Malformed JSON throws here, and
        // handleMessage turns that into an error.
        JsonElement element = new JsonParser().parse(message);
        // Requires a top-level JSON object with a command member. An array or primitive makes
        // getAsJsonObject throw, and a missing command makes get return null, so getAsString
        // throws. A numeric value is accepted as text: {"command": 5} yields "5", which matches no
        // case and gets the notSupported reply.
        final String command = element.getAsJsonObject().get("command").getAsString();
        Log.d("debugTag", "command: " + command);

        // The verification gate applies only when both connectionData and its config are present;
        // if either is null the check is skipped and the command runs. The check comes before the
        // switch, so an unverified connection gets the same refusal for every command, including
        // unknown ones.
        if (connectionData != null && connectionData.config != null && !connectionData.config.isVerify()) {
            Log.d("debugTag", "invalidSignature");
            // The reply still names the refused command, so the client can match it to its
            // request. No Request object is built in this path.
            return gson.toJson(DastineRPC.invalidSignature(command));
        }
        // Matching is exact and case-sensitive, so "sign" does not reach the Sign case. Every case
        // follows one order: deserialize, attach socket and connection data to the request,
        // construct the Response from the request, then set command, socket and connection data on
        // the response and serialize it.
        switch (command) {
            // Worked trace: {"command":"Sign", ...} passes the gate when config.isVerify() is true
            // and lands here. The whole message, command member included, is mapped onto
            // Sign.Request, and Gson ignores members that Sign.Request does not declare.
            case "Sign": {
                // Gson.fromJson re-reads the full message text. A member whose JSON type does not
                // fit its Request field makes it throw, and that becomes the Single's error rather
                // than a reply.
                Sign.Request request = gson.fromJson(message, Sign.Request.class);
                // The socket and connection data are not in the JSON. They are set after
                // deserialization and before the Response constructor runs, so it receives the
                // request with both already attached.
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                // The Response is built from the populated request. What it computes is decided by
                // the Sign classes; this method only supplies the inputs and serializes the
                // result.
                Sign.Response response = new Sign.Response(request);
                // The command name is a literal that repeats the case label. If one is renamed
                // without the other, clients receive a different command name from the one they
                // sent.
                response.setCommand("Sign");
                // The response gets its own reference to the same socket and connection data the
                // request holds.
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                // The string returned here becomes the Single's success value in handleMessage.
                return gson.toJson(response);
            }
            // Reset and every case below repeat the Sign sequence with their own Request and
            // Response classes. Only the class pair and the command literal differ.
            case "Reset": {
                Reset.Request request = gson.fromJson(message, Reset.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                Reset.Response response = new Reset.Response(request);
                response.setCommand("Reset");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            // SetConfig goes through the same gate as every other command. When a present config
            // reports isVerify() false, a SetConfig message is refused before it reaches this
            // case.
            case "SetConfig": {
                SetConfig.Request request = gson.fromJson(message, SetConfig.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SetConfig.Response response = new SetConfig.Response(request);
                response.setCommand("SetConfig");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "CmsDecrypt": {
                CmsDecrypt.Request request = gson.fromJson(message, CmsDecrypt.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                CmsDecrypt.Response response = new CmsDecrypt.Response(request);
                response.setCommand("CmsDecrypt");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "UnicodeToBase64": {
                UnicodeToBase64.Request request = gson.fromJson(message, UnicodeToBase64.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                UnicodeToBase64.Response response = new UnicodeToBase64.Response(request);
                response.setCommand("UnicodeToBase64");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "Base64ToUnicode": {
                Base64ToUnicode.Request request = gson.fromJson(message, Base64ToUnicode.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                Base64ToUnicode.Response response = new Base64ToUnicode.Response(request);
                response.setCommand("Base64ToUnicode");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ImportCertificateFromFileToToken": {
                ImportCertificateFromFileToToken.Request request = gson.fromJson(message, ImportCertificateFromFileToToken.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ImportCertificateFromFileToToken.Response response = new ImportCertificateFromFileToToken.Response(request);
                response.setCommand("ImportCertificateFromFileToToken");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            // Differs from the shared sequence only in its two extra debug logs.
            case "SelectCertificateFromWindowsByUI": {
                SelectCertificateFromWindowsByUI.Request request = gson.fromJson(message, SelectCertificateFromWindowsByUI.Request.class);
                // The logged object comes from a second, separate fromJson call. It is not the
                // request instance that receives the socket and is passed to the Response.
                Log.d("debugTag", "Request from gson: " + gson.fromJson(message, SelectCertificateFromWindowsByUI.Request.class));
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromWindowsByUI.Response response = new SelectCertificateFromWindowsByUI.Response(request);
                response.setCommand("SelectCertificateFromWindowsByUI");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                // The response is serialized once for the log and again for the return value, so
                // the logged text and the returned text come from two separate toJson calls on the
                // same object.
                Log.d("debugTag", "calculateResponse: " + gson.toJson(response));
                return gson.toJson(response);
            }
            case "SelectCertificateFromWindowsBySubject": {
                SelectCertificateFromWindowsBySubject.Request request = gson.fromJson(message, SelectCertificateFromWindowsBySubject.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromWindowsBySubject.Response response = new SelectCertificateFromWindowsBySubject.Response(request);
                response.setCommand("SelectCertificateFromWindowsBySubject");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SelectCertificateFromTokenByUI": {
                SelectCertificateFromTokenByUI.Request request = gson.fromJson(message, SelectCertificateFromTokenByUI.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromTokenByUI.Response response = new SelectCertificateFromTokenByUI.Response(request);
                response.setCommand("SelectCertificateFromTokenByUI");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SelectCertificateFromTokenBySubject": {
                SelectCertificateFromTokenBySubject.Request request = gson.fromJson(message, SelectCertificateFromTokenBySubject.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromTokenBySubject.Response response = new SelectCertificateFromTokenBySubject.Response(request);
                response.setCommand("SelectCertificateFromTokenBySubject");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SelectCertificateFromFileByUI": {
                SelectCertificateFromFileByUI.Request request = gson.fromJson(message, SelectCertificateFromFileByUI.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromFileByUI.Response response = new SelectCertificateFromFileByUI.Response(request);
                response.setCommand("SelectCertificateFromFileByUI");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SelectCertificateFromFileBySubject": {
                SelectCertificateFromFileBySubject.Request request = gson.fromJson(message, SelectCertificateFromFileBySubject.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SelectCertificateFromFileBySubject.Response response = new SelectCertificateFromFileBySubject.Response(request);
                response.setCommand("SelectCertificateFromFileBySubject");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "GetSelectedCertificate": {
                GetSelectedCertificate.Request request = gson.fromJson(message, GetSelectedCertificate.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                GetSelectedCertificate.Response response = new GetSelectedCertificate.Response(request);
                response.setCommand("GetSelectedCertificate");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ChangePIN": {
                ChangePIN.Request request = gson.fromJson(message, ChangePIN.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ChangePIN.Response response = new ChangePIN.Response(request);
                response.setCommand("ChangePIN");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "CheckToken": {
                CheckToken.Request request = gson.fromJson(message, CheckToken.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                CheckToken.Response response = new CheckToken.Response(request);
                response.setCommand("CheckToken");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "FindCertificateFromToken": {
                FindCertificateFromToken.Request request = gson.fromJson(message, FindCertificateFromToken.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                FindCertificateFromToken.Response response = new FindCertificateFromToken.Response(request);
                response.setCommand("FindCertificateFromToken");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ImportIssuedCertificate": {
                ImportIssuedCertificate.Request request = gson.fromJson(message, ImportIssuedCertificate.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ImportIssuedCertificate.Response response = new ImportIssuedCertificate.Response(request);
                response.setCommand("ImportIssuedCertificate");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ImportIssuedCertificateOnSelectedCertificate": {
                ImportIssuedCertificateOnSelectedCertificate.Request request = gson.fromJson(message, ImportIssuedCertificateOnSelectedCertificate.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ImportIssuedCertificateOnSelectedCertificate.Response response = new ImportIssuedCertificateOnSelectedCertificate.Response(request);
                response.setCommand("ImportIssuedCertificateOnSelectedCertificate");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            // The space before the colon is only formatting; the label is the plain command
            // string.
            case "GenerateKeyPairAndCertificateRequestOnSelectedCertificate" : {
                GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Request request = gson.fromJson(message, GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Response response = new GenerateKeyPairAndCertificateRequestOnSelectedCertificate.Response(request);
                response.setCommand("GenerateKeyPairAndCertificateRequestOnSelectedCertificate");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            // Reached only after the message has parsed and the gate has passed. A reply from this
            // case therefore also shows that the connection was not refused.
            case "DastineIsAlive" : {
                DastineIsAlive.Request request = gson.fromJson(message, DastineIsAlive.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                DastineIsAlive.Response response = new DastineIsAlive.Response(request);
                response.setCommand("DastineIsAlive");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "UnblockPIN": {
                UnblockPIN.Request request = gson.fromJson(message, UnblockPIN.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                UnblockPIN.Response response = new UnblockPIN.Response(request);
                response.setCommand("UnblockPIN");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ReadPrintedData": {
                ReadPrintedData.Request request = gson.fromJson(message, ReadPrintedData.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadPrintedData.Response response = new ReadPrintedData.Response(request);
                response.setCommand("ReadPrintedData");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SetTokenInsertEvent": {
                SetTokenInsertEvent.Request request = gson.fromJson(message, SetTokenInsertEvent.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SetTokenInsertEvent.Response response = new SetTokenInsertEvent.Response(request);
                response.setCommand("SetTokenInsertEvent");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SetTokenRemoveEvent": {
                SetTokenRemoveEvent.Request request = gson.fromJson(message, SetTokenRemoveEvent.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SetTokenRemoveEvent.Response response = new SetTokenRemoveEvent.Response(request);
                response.setCommand("SetTokenRemoveEvent");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ReadCustomField": {
                ReadCustomField.Request request = gson.fromJson(message, ReadCustomField.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadCustomField.Response response = new ReadCustomField.Response(request);
                response.setCommand("ReadCustomField");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ReadSignatureImage": {
                ReadSignatureImage.Request request = gson.fromJson(message, ReadSignatureImage.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadSignatureImage.Response response = new ReadSignatureImage.Response(request);
                response.setCommand("ReadSignatureImage");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ReadFaceImage": {
                ReadFaceImage.Request request = gson.fromJson(message, ReadFaceImage.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadFaceImage.Response response = new ReadFaceImage.Response(request);
                response.setCommand("ReadFaceImage");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "ReadFingerprintImage": {
                ReadFingerprintImage.Request request = gson.fromJson(message, ReadFingerprintImage.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadFingerprintImage.Response response = new ReadFingerprintImage.Response(request);
                response.setCommand("ReadFingerprintImage");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "CmsSign": {
                CmsSign.Request request = gson.fromJson(message, CmsSign.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                CmsSign.Response response = new CmsSign.Response(request);
                response.setCommand("CmsSign");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SetIDinCard": {
                SetIDinCard.Request request = gson.fromJson(message, SetIDinCard.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SetIDinCard.Response response = new SetIDinCard.Response(request);
                response.setCommand("SetIDinCard");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "SetIDinCardIndexForIssuance": {
                SetIDinCardIndexForIssuance.Request request = gson.fromJson(message, SetIDinCardIndexForIssuance.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                SetIDinCardIndexForIssuance.Response response = new SetIDinCardIndexForIssuance.Response(request);
                response.setCommand("SetIDinCardIndexForIssuance");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            case "GetVersion": {
                GetVersion.Request request = gson.fromJson(message, GetVersion.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                GetVersion.Response response = new GetVersion.Response(request);
                response.setCommand("GetVersion");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                // As in the SelectCertificateFromWindowsByUI case, the reply is serialized twice:
                // once for the log line and once for the returned string.
                Log.d("debugTag", "calculateResponse: " + gson.toJson(response));
                return gson.toJson(response);
            }
            case "ReadSerialNumber": {
                ReadSerialNumber.Request request = gson.fromJson(message, ReadSerialNumber.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadSerialNumber.Response response = new ReadSerialNumber.Response(request);
                response.setCommand("ReadSerialNumber");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }

            // The blank lines before this and the following cases do not affect matching. Each
            // case ends in its own return, so none falls through to the next.
            case "ReadIDinCardsSerialNumber": {
                ReadIDinCardsSerialNumber.Request request = gson.fromJson(message, ReadIDinCardsSerialNumber.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadIDinCardsSerialNumber.Response response = new ReadIDinCardsSerialNumber.Response(request);
                response.setCommand("ReadIDinCardsSerialNumber");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }

            case "ReadValidationData": {
                ReadValidationData.Request request = gson.fromJson(message, ReadValidationData.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadValidationData.Response response = new ReadValidationData.Response(request);
                response.setCommand("ReadValidationData");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }

            case "ReadExtendedPrintedData": {
                ReadExtendedPrintedData.Request request = gson.fromJson(message, ReadExtendedPrintedData.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                ReadExtendedPrintedData.Response response = new ReadExtendedPrintedData.Response(request);
                response.setCommand("ReadExtendedPrintedData");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }

            case "CheckResult": {
                CheckResult.Request request = gson.fromJson(message, CheckResult.Request.class);
                request.setConnection(webSocket);
                request.setConnectionData(connectionData);
                CheckResult.Response response = new CheckResult.Response(request);
                response.setCommand("CheckResult");
                response.setConnection(webSocket);
                response.setConnectionData(connectionData);
                return gson.toJson(response);
            }
            // Reached for any command string with no case above, once the gate has passed. The
            // reply is built from the command text alone and no Request is deserialized, so the
            // rest of the message is never checked.
            default: {
                return gson.toJson(DastineRPC.notSupported(command));
            }
        }
    }
}
