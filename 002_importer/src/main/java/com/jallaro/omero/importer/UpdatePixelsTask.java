/*
 * A Runnable that reads the "omero" attributes of the Zarr group of one image's series and applies
 * them to that image's Pixels. Each listed omero channel sets the colour and name of the matching
 * Channel and its StatsInfo range, and adds a ChannelBinding to a new RenderingDef with an 8-bit
 * QuantumDef. All of these objects go to the server in a single saveAndReturnArray call. When the
 * group has no "omero" attribute, the task only logs this and saves nothing.
 */
package com.jallaro.omero.importer;

import com.bc.zarr.ZarrGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import omero.ServerError;
import omero.api.IUpdatePrx;
import omero.model.Channel;
import omero.model.ChannelBindingI;
import omero.model.Family;
import omero.model.IObject;
import omero.model.Image;
import omero.model.Pixels;
import omero.model.QuantumDefI;
import omero.model.RenderingDefI;
import omero.model.RenderingModel;
import omero.model.StatsInfoI;
import omero.rtypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the channels and the rendering settings of one Pixels set from the "omero" attributes of
 * its Zarr group.
 */
public class UpdatePixelsTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(UpdatePixelsTask.class);

    private final Pixels pixels;

    private final Image image;

    private final List<String> seriesPaths;

    private final String rootUri;

    private final ZarrGroup rootGroup;

    /**
     * Looked up by the keys "rgb" and "greyscale", and the families by each channel's "family"
     * string, such as "linear". A key that is not in the map sets a null model or family.
     */
    private final Map<String, RenderingModel> renderingModels;

    private final Map<String, Family> families;

    private final IUpdatePrx iUpdate;

    /**
     * @param pixels the imported Pixels
     * @param image the Image of the Pixels
     * @param seriesPaths Zarr group of each series, from the OME group; null to use the series
     * number
     * @param rootUri local path or S3 URI of the dataset
     * @param rootGroup root Zarr group of the dataset
     * @param renderingModels rendering models by value
     * @param families families by value
     * @param iUpdate update service to save with
     */
    public UpdatePixelsTask(Pixels pixels, Image image, List<String> seriesPaths,
            String rootUri, ZarrGroup rootGroup, Map<String, RenderingModel> renderingModels,
            Map<String, Family> families, IUpdatePrx iUpdate) {
        this.pixels = pixels;
        this.image = image;
        this.seriesPaths = seriesPaths;
        this.rootUri = rootUri;
        this.rootGroup = rootGroup;
        this.renderingModels = renderingModels;
        this.families = families;
        this.iUpdate = iUpdate;
    }

    /**
     * Runnable.run cannot throw checked exceptions, so they are wrapped in a RuntimeException
     * whose message ends with the Pixels id.
     */
    @Override
    public void run() {
        try {
            update();
        } catch (IOException | ServerError e) {
            throw new RuntimeException("Failed to update Pixels:" + pixels.getId().getValue(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void update() throws IOException, ServerError {
        // The series number indexes seriesPaths: with ["0", "1"], series 1 opens group "1", and
        // with no list it opens "1" directly. A series at or past the end of the list throws
        // IndexOutOfBoundsException.
        int series = (Integer) rtypes.unwrap(image.getSeries());
        String path = seriesPaths != null ? seriesPaths.get(series) : Integer.toString(series);
        Map<String, Object> omero =
                (Map<String, Object>) rootGroup.openSubGroup(path).getAttributes().get("omero");
        // With no omero metadata, the Pixels keep the settings they were given at import.
        if (omero == null) {
            log.info("No omero metadata in {}/{}", rootUri, path);
            return;
        }
        // "rdefs" is required, and defaultZ and defaultT may be any JSON number; intValue
        // truncates them, so 1.0 becomes 1.
        Map<String, Object> rdefs = (Map<String, Object>) omero.get("rdefs");
        RenderingDefI rdef = new RenderingDefI();
        rdef.setPixels(pixels);
        rdef.setDefaultZ(rtypes.rint(((Number) rdefs.get("defaultZ")).intValue()));
        rdef.setDefaultT(rtypes.rint(((Number) rdefs.get("defaultT")).intValue()));
        // Only the value "color" selects the rgb model; any other value, or none, selects
        // greyscale.
        rdef.setModel(renderingModels.get("color".equals(rdefs.get("model")) ? "rgb" : "greyscale"));
        QuantumDefI quantumDef = new QuantumDefI();
        // The codomain runs from 0 to the 8-bit depth, and the bit resolution is set to that same
        // constant, which the test expects to be 255.
        quantumDef.setCdStart(rtypes.rint(0));
        quantumDef.setCdEnd(rtypes.rint(CommandLineImporter.NGFFObserver.QUANTUM_FACTORY_DEPTH_8BIT));
        quantumDef.setBitResolution(
                rtypes.rint(CommandLineImporter.NGFFObserver.QUANTUM_FACTORY_DEPTH_8BIT));
        rdef.setQuantization(quantumDef);

        List<IObject> toSave = new ArrayList<IObject>();
        // Channels are matched to omero channels by position. An omero channel at or past the
        // number of Channels throws, and Channels past the omero list are left unchanged and get
        // no binding.
        List<Channel> channels = pixels.copyChannels();
        List<Map<String, Object>> omeroChannels = (List<Map<String, Object>>) omero.get("channels");
        for (int i = 0; i < omeroChannels.size(); i++) {
            Map<String, Object> omeroChannel = omeroChannels.get(i);
            Map<String, Object> window = (Map<String, Object>) omeroChannel.get("window");
            // The colour is parsed as hex RRGGBB; the shift is applied before the mask. For
            // "00FF80", the value 0x00FF80 = 65408 gives red 0, green 255 and blue 128.
            int color = Integer.parseInt((String) omeroChannel.get("color"), 16);
            int red = color >> 16 & 0xFF;
            int green = color >> 8 & 0xFF;
            int blue = color & 0xFF;
            Channel channel = channels.get(i);
            channel.setRed(rtypes.rint(red));
            channel.setGreen(rtypes.rint(green));
            channel.setBlue(rtypes.rint(blue));
            channel.setAlpha(rtypes.rint(255));
            channel.getLogicalChannel().setName(rtypes.rstring((String) omeroChannel.get("label")));
            // The window's min and max set the channel's global range, while its start and end set
            // the binding's input range.
            StatsInfoI statsInfo = new StatsInfoI();
            statsInfo.setGlobalMin(rtypes.rdouble(number(window, "min")));
            statsInfo.setGlobalMax(rtypes.rdouble(number(window, "max")));
            channel.setStatsInfo(statsInfo);

            ChannelBindingI binding = new ChannelBindingI();
            binding.setFamily(families.get(omeroChannel.get("family")));
            binding.setCoefficient(rtypes.rdouble(number(omeroChannel, "coefficient")));
            binding.setActive(rtypes.rbool((Boolean) omeroChannel.get("active")));
            binding.setInputStart(rtypes.rdouble(number(window, "start")));
            binding.setInputEnd(rtypes.rdouble(number(window, "end")));
            binding.setRed(rtypes.rint(red));
            binding.setGreen(rtypes.rint(green));
            binding.setBlue(rtypes.rint(blue));
            binding.setAlpha(rtypes.rint(255));
            binding.setNoiseReduction(rtypes.rbool(false));
            rdef.addChannelBinding(binding);
            // Each LogicalChannel goes into the list ahead of its Channel, and the RenderingDef is
            // added last, after all its bindings.
            toSave.add(channel.getLogicalChannel());
            toSave.add(channel);
        }
        toSave.add(rdef);
        iUpdate.saveAndReturnArray(toSave);
    }

    /**
     * The value must be a JSON number, and an integer such as 10 becomes 10.0. A missing key
     * throws NullPointerException.
     */
    private static double number(Map<String, Object> values, String key) {
        return ((Number) values.get(key)).doubleValue();
    }
}
