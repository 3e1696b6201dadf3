package ir.co.quaberex.dastinemodule.service;

/**
 * Life of a DastineServer as its callbacks report it.
 */
public enum ServerStatus {
    None, Start, Opened, Closed, Error;

    /**
     * Only a server that reported an error is rebuilt by DastineServerService.
     */
    public boolean needsRestart() {
        return this == Error;
    }
}
