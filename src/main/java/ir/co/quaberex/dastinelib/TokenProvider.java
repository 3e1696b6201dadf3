package ir.co.quaberex.dastinelib;

/**
 * Defines a list of available soft token providers.
 */
enum TokenProvider {
    /**
     * The only provider. Each X509Certificate2 records which provider holds its key.
     */
    RAMZINEH
}
