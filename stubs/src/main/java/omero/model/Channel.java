/*
 * Stand-in for OMERO: the Channel model object.
 */
package omero.model;

import omero.RType;

/**
 * A channel of a Pixels set: colour, logical channel and statistics.
 */
public class Channel extends IObject {

    public LogicalChannel getLogicalChannel() {
        return (LogicalChannel) get("logicalChannel");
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

    public void setStatsInfo(StatsInfoI statsInfo) {
        set("statsInfo", statsInfo);
    }
}
