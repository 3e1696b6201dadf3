/*
 * Lets callers build CertItem rows for the adapter instead of the default constructor.
 */
package net.bravivik.genericadapter;

import android.content.Context;

import ir.co.quaberex.dastinemodule.views.CertItem;

public class Providers
{
    public interface CertItemProvider {
        CertItem provide(Context context);
    }
}
