/*
 * Callback through which a DastineServer reports each change of its ServerStatus.
 */
package ir.co.quaberex.dastinemodule.service;

public interface OnServerStatusChangedListener {
    void onServerStatusChanged(DastineServer server, ServerStatus status);
}
