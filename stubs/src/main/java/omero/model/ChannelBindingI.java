/*
 * Stand-in for OMERO: the ChannelBinding model object.
 */
package omero.model;

import omero.RType;

/**
 * How one channel is rendered.
 */
public class ChannelBindingI extends IObject {

    /**
     * Sets the field even when the object is unloaded, unlike OMERO, whose model setters throw on
     * an unloaded object.
     */
    public void setFamily(Family family) {
        set("family", family);
    }

    public void setCoefficient(RType<Double> coefficient) {
        set("coefficient", coefficient);
    }

    public void setActive(RType<Boolean> active) {
        set("active", active);
    }

    public void setInputStart(RType<Double> inputStart) {
        set("inputStart", inputStart);
    }

    public void setInputEnd(RType<Double> inputEnd) {
        set("inputEnd", inputEnd);
    }

    public void setRed(RType<Integer> red) {
        set("red", red);
    }

    public void setGreen(RType<Integer> green) {
        set("green", green);
    }

    public void setBlue(RType<Integer> blue) {
        set("blue", blue);
    }

    public void setAlpha(RType<Integer> alpha) {
        set("alpha", alpha);
    }

    public void setNoiseReduction(RType<Boolean> noiseReduction) {
        set("noiseReduction", noiseReduction);
    }
}
