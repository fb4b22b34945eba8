/*
 * Stand-in for OMERO: the Pixels model object.
 */
package omero.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pixels of an image: sizes, type and channels.
 */
public class Pixels extends IObject {

    public Image getImage() {
        return (Image) get("image");
    }

    /**
     * @return a copy of the list of channels
     */
    @SuppressWarnings("unchecked")
    public List<Channel> copyChannels() {
        return new ArrayList<Channel>((List<Channel>) get("channels"));
    }
}
