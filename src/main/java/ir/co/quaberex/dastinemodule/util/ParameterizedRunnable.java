package ir.co.quaberex.dastinemodule.util;

/**
 * Represents a <b>runnable</b> of type <b>{@code T}</b>.
 * */
public interface ParameterizedRunnable<T> {
    /**
     * Single-argument callback. CertItem uses it to report the clicked certificate.
     */
    void run(T t);
}
