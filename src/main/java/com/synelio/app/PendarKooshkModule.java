/*
 * Exposes a token-based crypto library and a local server service to React Native JavaScript as
 * promise-returning methods. One Crypto instance, built from the application instance when the
 * module is constructed, is shared by the token, PIN and certificate calls. Each bridged method
 * settles its promise once: with a success value, or with the thrown exception or the library's
 * result code. startDastine launches DastineServerService as a foreground service, and
 * getKeyStoreKeys reads aliases straight from the Android key store without going through Crypto.
 */
package com.synelio.app;

import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.DastineErrorCode;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Objects;

public class PendarKooshkModule extends ReactContextBaseJavaModule {

  private static final String TAG = "PendarKooshkModule";

  /**
   * Created once per module instance and reused by every token call, so the token state it holds
   * persists between JavaScript calls.
   */
  private final Crypto crypto;

  public PendarKooshkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    crypto = new Crypto(MainApplication.Companion.getInstance());
  }

  @ReactMethod
  public void initializeToken(String currentPin, Promise promise) {
    try {
      // The admin key comes from a string resource on the application, not from the JavaScript
      // caller.
      crypto.initializeToken(currentPin, MainApplication.Companion.getInstance().getString(R.string.admin_key));
      // Resolves with the numeric success code only when initializeToken returns normally; any
      // exception goes to the rejection branch instead.
      promise.resolve(DastineErrorCode.SUCCESSFUL.getValue());
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void changePIN(String currentPin, String newPin, Promise promise) {
    try {
      // The result is only logged; the promise resolves with an empty string whatever value comes
      // back, and rejects only when the call throws.
      var result = crypto.changePIN(currentPin, newPin);
      Log.d(TAG, "changePIN: rxwes: " + result);
      promise.resolve("");
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void isTokenInitialized(Promise promise) {
    try {
      var tokenInitialized = crypto.isTokenInitialized();
      Log.d(TAG, "isTokenInitialized: " + tokenInitialized);
      // Only state 3 counts as an initialized token
      if (tokenInitialized == 3) {
        promise.resolve(true);
      } else {
        promise.resolve(false);
      }
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void importCertificate(String alias, String pin, String certificate, Promise promise) {
    // Crypto takes the certificate before the PIN, the reverse of this method's parameter order,
    // so callers must keep the bridged signature's order.
    var result = crypto.importCertificate(alias, certificate, pin);
    // The library reports status as a string, so success is detected by comparing with the
    // SUCCESSFUL code converted to text; any other string becomes the rejection reason.
    if (Objects.equals(result, String.valueOf(DastineErrorCode.SUCCESSFUL.getValue()))) {
      promise.resolve("");
    } else {
      promise.reject(result);
    }
  }

  @ReactMethod
  public void startDastine(Promise promise) {
    var intent = new Intent(MainApplication.Companion.getInstance(), DastineServerService.class);
    // Both ports are fixed values handed to the service as intent extras alongside the key and
    // certificate strings.
    intent.putExtra("WSS_PORT", 51357);
    intent.putExtra("WS_PORT", 51356);
    intent.putExtra("PRIVATE_KEY", "<PRIVATE_KEY>");
    intent.putExtra("CERTIFICATE", "MIIHdjCCBl6gAwIBAgIQYr4UX8rB9Ge7Z7W/gBn5tTANBgkqhkiG9w0BAQsFADCB\nhTELMAkGA1UEBhMCUEwxIjAgBgNVBAoTGVVuaXpldG8gVGVjaG5vbG9naWVzIFMu\nQS4xJzAlBgNVBAsTHkNlcnR1bSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEpMCcG\nA1UEAxMgQ2VydHVtIERvbWFpbiBWYWxpZGF0aW9uIENBIFNIQTIwHhcNMjQwNzA3\nMTE1MDE1WhcNMjUwNzA3MTE1MDE0WjAmMSQwIgYDVQQDDBtsb2NhbGhvc3QuZGFz\ndGluZS5wa2kuY28uaXIwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCe\nz6edyRf7dIPbuKZ+nUlJp7nQPfSx5da+zeIw4ezKi0qemsHZoRv88FP7uruE/2dQ\n1s5dXfk2ozLefeyE5ZuYLb2Zj05YNSgInatAvhSSvROF5N6uHJ+6y/2+2jFdN83M\nghBVvN5ro0GMh1/WmgvTGY6wIaeGXeXeJrHMr/OVOLXI18k/U82oRedhd/atBGEH\nM0RRT9vbwnnSrb4ealCAvnDZ3DlCLfPnYtUFeIakV2t5BFS9Gynq5D7GWwN1amfK\nZ8G4EplsyeEC8Te0FILYRoUHSRh3y079oM2h9iQd4xwMnHcpBJa5BfudqEk2o4op\nz8NZI3ylLbbrC10xjQ9X0QW2vHuSvP7RZbachVHvgkq9olE3rz9kwUziTbl+qbTR\n3VC4BAGvuzGSnIvX0WWNJLPxHiKrH0taEnQaV6aHIhgayBEKXsr+uG+FbGWLmo3w\nb5Ji1y7n+zjxIbWxJPD2MELc9Ldxko+NmIxwVJ2iS1sUx+PpsadQ2OGVKOWJUybB\nP+z1aLPC/bAdihSHOC2s1DXUg9335qjx8QzTp+ZleZGZ8w/1px39va5rcQSbrO9z\nZbZrRXan9kwMMmiMhSMOo8ACzYpszdkh+z8nynt9GxuW+0uGDaMbQQJjwGzv9Vaw\nJYwyr4YhkIBu+QBntaG+eS/as1o/WpWTKgk6b8JyCQIDAQABo4IDPjCCAzowDAYD\nVR0TAQH/BAIwADAyBgNVHR8EKzApMCegJaAjhiFodHRwOi8vY3JsLmNlcnR1bS5w\nbC9kdmNhc2hhMi5jcmwwcQYIKwYBBQUHAQEEZTBjMCsGCCsGAQUFBzABhh9odHRw\nOi8vZHZjYXNoYTIub2NzcC1jZXJ0dW0uY29tMDQGCCsGAQUFBzAChihodHRwOi8v\ncmVwb3NpdG9yeS5jZXJ0dW0ucGwvZHZjYXNoYTIuY2VyMB8GA1UdIwQYMBaAFOUx\nrb86EZb0g7xQPNS3kJuQ7t4lMB0GA1UdDgQWBBTmVP7lrQhxoeW6LYTWy9H+t5jf\nFDAdBgNVHRIEFjAUgRJkdmNhc2hhMkBjZXJ0dW0ucGwwSwYDVR0gBEQwQjAIBgZn\ngQwBAgEwNgYLKoRoAYb2dwIFAQMwJzAlBggrBgEFBQcCARYZaHR0cHM6Ly93d3cu\nY2VydHVtLnBsL0NQUzAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYD\nVR0PAQH/BAQDAgWgMCYGA1UdEQQfMB2CG2xvY2FsaG9zdC5kYXN0aW5lLnBraS5j\nby5pcjCCAX4GCisGAQQB1nkCBAIEggFuBIIBagFoAHUA3dzKNJXX4RYF55Uy+sef\n+D0cUN/bADoUEnYKLKy7yCoAAAGQjQfKUAAABAMARjBEAiBmvc0XmJrd2gFKEJkT\nmQ8lb/0N2+fwhApGScuggrzE7wIgQUenOEFsmL7Ehx+v+EcYF60urI+ylYTrnUym\nbtWGuzYAdwB9WR4S4XgqexxhZ3xe/fjQh1wUoE6VnrkDL9kOjC55uAAAAZCNB8sf\nAAAEAwBIMEYCIQCgqwSs3s25IaDL9gNvpfef7FdYVEnIXW4bHf6moWkVSwIhAOxZ\n+E0zcw/c/raAA9jTnL5aPDsfOoCE+HBfSgyKhtrIAHYADeHyMCvTDcFAYhIJ6lUu\n/Ed0fLHX6TDvDkIetH5OqjQAAAGQjQfKggAABAMARzBFAiBLKH5pr0IEkt+B5Gd5\nygchH1ujnTPPLUtZfmoG+3YwZQIhAIxPhDzBbvcDvliFrPobP2aXRXUbTl4OovAg\nd2VzXoUIMA0GCSqGSIb3DQEBCwUAA4IBAQBWXt0vnR81IGyH0JthXS4PIvF2qtQs\nbb4OtBMvOIAwEg/lpt0AZAUsVdEM/1gmvuHk0wrzvkskHAUm06ca8nUFZPIwWEUm\neGc07yeuGKbHSBqMS7zksJ4uuVERGFC2N1jCQdRJIpyxoZgdaG9jM7STkyOY91tA\n0SjxgohLRW0tgUT3QY6UX4qZmP1SXmOXXDLnbE7xzBnO0Jwa5O29R6RKg4zcFowz\n/2C+mvIceVERy5rVP3QEqpkOn42KXkYYuhqo2RthdDDQJmqk85ilIYfJnZbrqAOm\nxOZHprMqRujPFBQBnvOvag0bVumkpXq62S6xyZrnJ37l1DOQWr4crIgK");
    // startForegroundService only asks the system to start the service, so the "00" resolved next
    // does not confirm that the service is running.
    ContextCompat.startForegroundService(MainApplication.Companion.getInstance(), intent);
    promise.resolve("00");
  }

  @ReactMethod
  public void sayHi( Promise promise) {
    promise.resolve("Hi");
  }

  @ReactMethod
  public  void getKeyStoreKeys(Promise promise) {
    try {
      WritableArray aliasArray  = Arguments.createArray();
      // The AndroidKeyStore provider must be loaded with a null parameter before aliases can be
      // listed.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        aliasArray.pushString(alias);
      }
      // An empty key store resolves with an empty array rather than rejecting.
      promise.resolve(aliasArray);
    } catch ( Exception e) {
      promise.reject(e);
    }

  }

  @Override
  public String getName() {
    // This string is the name JavaScript uses to look up the module among the native modules.
    return TAG;
  }
}
