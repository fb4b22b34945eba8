/*
 * Stand-in for OMERO: the RawPixelsStore service interface, with the methods that
 * com.jallaro.omero.NoopRawPixelsStore implements.
 */
package ome.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ome.model.core.Pixels;
import ome.system.EventContext;

import omeis.providers.re.data.PlaneDef;

/**
 * Reads and writes the pixel data of one Pixels set.
 */
public interface RawPixelsStore {
    void passivate();
    void activate();
    void close();
    EventContext getCurrentEventContext();
    void setPixelsId(long pixelsId, boolean bypassOriginalFile);
    String getPixelsPath();
    long getPixelsId();
    void prepare(Set<Long> pixelsIds);
    long getPlaneSize();
    int getRowSize();
    long getStackSize();
    long getTimepointSize();
    long getTotalSize();
    long getRowOffset(int y, int z, int c, int t);
    long getPlaneOffset(int z, int c, int t);
    long getStackOffset(int c, int t);
    long getTimepointOffset(int t);
    byte[] getTile(int z, int c, int t, int x, int y, int w, int h);
    byte[] getRegion(int size, long offset);
    byte[] getRow(int y, int z, int c, int t);
    byte[] getCol(int x, int z, int c, int t);
    Map<Integer, int[]> getHistogram(int[] channels, int binCount, boolean globalRange, PlaneDef plane);
    Map<Integer, double[]> findMinMax(int[] channels);
    byte[] getHypercube(List<Integer> offset, List<Integer> size, List<Integer> step);
    byte[] getPlaneRegion(int z, int c, int t, int count, int offset);
    byte[] getPlane(int z, int c, int t);
    byte[] getStack(int c, int t);
    byte[] getTimepoint(int t);
    void setTile(byte[] buffer, int z, int c, int t, int x, int y, int w, int h);
    void setRegion(int size, long offset, byte[] buffer);
    void setRow(byte[] buffer, int y, int z, int c, int t);
    void setPlane(byte[] buffer, int z, int c, int t);
    void setStack(byte[] buffer, int z, int c, int t);
    void setTimepoint(byte[] buffer, int t);
    int getByteWidth();
    boolean isSigned();
    boolean isFloat();
    byte[] calculateMessageDigest();
    Pixels save();
    boolean requiresPixelsPyramid();
    Object getResolutionDescriptions();
    int getResolutionLevels();
    int getResolutionLevel();
    void setResolutionLevel(int resolutionLevel);
    int[] getTileSize();
}
