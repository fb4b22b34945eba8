/*
 * Stand-in for OMERO: the RenderingDef model object.
 */
package omero.model;

import java.util.ArrayList;
import java.util.List;

import omero.RType;

/**
 * The rendering settings of a Pixels set.
 */
public class RenderingDefI extends IObject {

    public void setPixels(Pixels pixels) {
        set("pixels", pixels);
    }

    public void setDefaultZ(RType<Integer> defaultZ) {
        set("defaultZ", defaultZ);
    }

    public void setDefaultT(RType<Integer> defaultT) {
        set("defaultT", defaultT);
    }

    public void setModel(RenderingModel model) {
        set("model", model);
    }

    public void setQuantization(QuantumDefI quantization) {
        set("quantization", quantization);
    }

    /**
     * Appends the binding of the next channel.
     */
    @SuppressWarnings("unchecked")
    public void addChannelBinding(ChannelBindingI binding) {
        // This stub does not set the binding's renderingDef back to this object, unlike OMERO.
        if (get("channelBindings") == null) {
            set("channelBindings", new ArrayList<ChannelBindingI>());
        }
        ((List<ChannelBindingI>) get("channelBindings")).add(binding);
    }
}
