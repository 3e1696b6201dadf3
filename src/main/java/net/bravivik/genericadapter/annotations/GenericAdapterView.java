/*
 * Implementers receive a model, its position and a payload object through onBind.
 */
package net.bravivik.genericadapter.annotations;

public interface GenericAdapterView<Model>{
    void onBind(Model model, int position, Object payload);
}
