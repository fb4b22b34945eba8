/*
 * Implements RawPixelsStore so that every operation does nothing: setters and lifecycle calls
 * discard their arguments, and getters return null, 0 or false. Only construction, setPixelsId and
 * findMinMax leave a trace, as log lines. No state is kept, so calls may come in any order and no
 * getter ever reflects an earlier setter.
 */
package com.jallaro.omero;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ome.api.RawPixelsStore;
import ome.model.core.Pixels;
import ome.system.EventContext;

import omeis.providers.re.data.PlaneDef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoopRawPixelsStore implements RawPixelsStore {
    /**
     * One logger for all instances: creation is logged at info level, ignored calls at debug
     * level.
     */
    private static final Logger log =
            LoggerFactory.getLogger(NoopRawPixelsStore.class);

    public NoopRawPixelsStore() {
        log.info("No-op RawPixelsStore created");
    }

    //
    // DUMMY METHODS
    //

    public void passivate() {
    }

    public void activate() {
    }

    public void close() {
    }

    public EventContext getCurrentEventContext() {
        // Callers get null rather than a context, so they must check before using it.
        return null;
    }

    public void setPixelsId(long pixelsId, boolean bypassOriginalFile) {
        // The id is not stored, so getPixelsId still returns 0 after this call.
        log.debug("Ignorning setPixelsId({}, {})", pixelsId, bypassOriginalFile);
    }

    public String getPixelsPath() {
        return null;
    }

    public long getPixelsId() {
        return 0;
    }

    // Retrieving the raw pixel data
    public void prepare(Set<Long> pixelsIds) {
    }

    public long getPlaneSize() {
        return 0;
    }

    public int getRowSize() {
        return 0;
    }

    public long getStackSize() {
        return 0;
    }

    public long getTimepointSize() {
        return 0;
    }

    public long getTotalSize() {
        return 0;
    }

    public long getRowOffset(int y, int z, int c, int t) {
        return 0;
    }

    public long getPlaneOffset(int z, int c, int t) {
        return 0;
    }

    public long getStackOffset(int c, int t) {
        return 0;
    }

    public long getTimepointOffset(int t) {
        return 0;
    }

    /**
     * Returns null for any coordinates, including out-of-range ones, rather than throwing.
     */
    public byte[] getTile(int z, int c, int t, int x, int y, int w, int h) {
        return null;
    }

    public byte[] getRegion(int size, long offset) {
        return null;
    }

    public byte[] getRow(int y, int z, int c, int t) {
        return null;
    }

    public byte[] getCol(int x, int z, int c, int t) {
        return null;
    }

    /**
     * Returns null, not an empty map, so a caller that iterates the result must check for null
     * first.
     */
    public Map<Integer, int[]> getHistogram(
            int[] channels, int binCount, boolean globalRange, PlaneDef plane)
    {
        return null;
    }

    public Map<Integer, double[]> findMinMax(int[] channels) {
        log.debug("Ignoring findMinMax({})", channels);
        return null;
    }

    public byte[] getHypercube(List<Integer> offset, List<Integer> size, List<Integer> step) {
        return null;
    }

    // Retrieve the specified bytes from the given plane. Begins reading from
    // offset and reads count bytes.
    public byte[] getPlaneRegion(int z, int c, int t, int count, int offset) {
        return null;
    }

    public byte[] getPlane(int z, int c, int t) {
        return null;
    }

    public byte[] getStack(int c, int t) {
        return null;
    }

    public byte[] getTimepoint(int t) {
        return null;
    }

    // Writing raw pixel data
    public void setTile(byte[] buffer, int z, int c, int t, int x, int y, int w, int h) {

    }

    /**
     * The buffer is discarded, so a later getRegion with the same offset still returns null.
     */
    public void setRegion(int size, long offset, byte[] buffer) {

    }

    public void setRow(byte[] buffer, int y, int z, int c, int t) {

    }

    public void setPlane(byte[] buffer, int z, int c, int t) {

    }

    public void setStack(byte[] buffer, int z, int c, int t) {

    }

    public void setTimepoint(byte[] buffer, int t) {

    }

    /**
     * The byte width of 0 and the false signed and float flags below are fixed values, not read
     * from any pixels.
     */
    public int getByteWidth() {
        return 0;
    }

    public boolean isSigned() {
        return false;
    }

    public boolean isFloat() {
        return false;
    }

    public byte[] calculateMessageDigest() {
        return null;
    }

    /**
     * Nothing is persisted, and no Pixels object is returned.
     */
    public Pixels save() {
        return null;
    }

    public boolean requiresPixelsPyramid() {
        return false;
    }

    public Object getResolutionDescriptions() {
        return null;
    }

    public int getResolutionLevels() {
        return 0;
    }

    public int getResolutionLevel() {
        return 0;
    }

    /**
     * The level is ignored, so getResolutionLevel keeps returning 0.
     */
    public void setResolutionLevel(int resolutionLevel) {

    }

    public int[] getTileSize() {
        return null;
    }
}
