/*
 * Stand-in for OMERO: the QuantumDef model object.
 */
package omero.model;

import omero.RType;

/**
 * The quantization of a rendering: codomain and bit resolution.
 */
public class QuantumDefI extends IObject {

    public void setCdStart(RType<Integer> cdStart) {
        set("cdStart", cdStart);
    }

    public void setCdEnd(RType<Integer> cdEnd) {
        set("cdEnd", cdEnd);
    }

    public void setBitResolution(RType<Integer> bitResolution) {
        set("bitResolution", bitResolution);
    }
}
