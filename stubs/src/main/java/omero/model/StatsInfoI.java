/*
 * Stand-in for OMERO: the StatsInfo model object.
 */
package omero.model;

import omero.RType;

/**
 * The global minimum and maximum of a channel.
 */
public class StatsInfoI extends IObject {

    public void setGlobalMin(RType<Double> globalMin) {
        set("globalMin", globalMin);
    }

    public void setGlobalMax(RType<Double> globalMax) {
        set("globalMax", globalMax);
    }
}
