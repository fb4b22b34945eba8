/*
 * Stand-in for OMERO: the import library. It reads the OME-XML of each container and creates
 * the Fileset, Images, Pixels and Channels in the in-memory server.
 */
package ome.formats.importer;

import java.util.ArrayList;
import java.util.List;

import ome.formats.OMEROMetadataStoreClient;
import ome.formats.importer.exclusions.FileExclusion;
import ome.formats.importer.transfers.FileTransfer;

import omero.ServerError;
import omero.api.IUpdatePrx;
import omero.model.Annotation;
import omero.model.Channel;
import omero.model.Fileset;
import omero.model.Image;
import omero.model.Link;
import omero.model.LogicalChannel;
import omero.model.Pixels;
import omero.rtypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports containers and tells its observers.
 */
public class ImportLibrary implements IObservable {
    private static final Logger log = LoggerFactory.getLogger(ImportLibrary.class);

    private final List<IObserver> observers = new ArrayList<IObserver>();

    private final OMEROMetadataStoreClient store;

    private final OMEROWrapper reader;

    private final FileTransfer transfer;

    private final List<FileExclusion> exclusions;

    /**
     * minutesToWait is ignored in this stub, unlike OMERO's import library, which uses it as the
     * number of minutes to wait for the server to finish processing an import.
     */
    public ImportLibrary(OMEROMetadataStoreClient client, OMEROWrapper reader,
            FileTransfer transfer, List<FileExclusion> exclusions, int minutesToWait) {
        this.store = client;
        this.reader = reader;
        this.transfer = transfer;
        this.exclusions = exclusions;
    }

    public OMEROMetadataStoreClient getMetadataStore() {
        return store;
    }

    public void addObserver(IObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers(ImportEvent event) {
        for (IObserver observer : observers) {
            observer.update(this, event);
        }
    }

    /**
     * @return whether an exclusion skips the container
     */
    public boolean isExcluded(ImportContainer container) throws ServerError {
        for (FileExclusion exclusion : exclusions) {
            if (exclusion.suggestExclusion(store.getServiceFactory(), container)) {
                log.info("Skipping {}: excluded", container.getFile());
                return true;
            }
        }
        return false;
    }

    /**
     * Imports one container: a Fileset, and an Image with its Pixels and Channels for each Image
     * of its OME-XML, linked to the target and the annotations of the configuration.
     * @return the new Pixels, their Image loaded with series and fileset
     * @throws Exception when the OME-XML cannot be read
     */
    public List<Pixels> importImage(ImportContainer container, int index, int total)
            throws Exception {
        log.info("Importing {} of {}: {}, transfer {}",
                index + 1, total, container.getFile(), transfer.getName());
        ImportConfig config = reader.config;
        Document xml = reader.read(container.getFile());
        IUpdatePrx update = store.getServiceFactory().getUpdateService();
        Fileset fileset = new Fileset();
        fileset.set("clientPath", rtypes.rstring(container.getFile().getAbsolutePath()));
        // In this stub the transfer only lends its name to the Fileset and no file is sent, unlike
        // OMERO's import library, which moves the used files to the server through the transfer.
        fileset.set("transfer", rtypes.rstring(transfer.getName()));
        update.saveAndReturnObject(fileset);
        List<Pixels> imported = new ArrayList<Pixels>();
        NodeList images = xml.getElementsByTagNameNS("*", "Image");
        for (int series = 0; series < images.getLength(); series++) {
            Element xmlImage = (Element) images.item(series);
            Element xmlPixels = (Element) xmlImage.getElementsByTagNameNS("*", "Pixels").item(0);
            Image image = new Image();
            String name = config.userSpecifiedName.get();
            if (name == null) {
                name = xmlImage.hasAttribute("Name")
                        ? xmlImage.getAttribute("Name") : container.getFile().getName();
            }
            image.set("name", rtypes.rstring(name));
            image.set("description", rtypes.rstring(config.userSpecifiedDescription.get()));
            image.set("series", rtypes.rint(series));
            image.set("fileset", fileset);
            Pixels pixels = new Pixels();
            pixels.set("image", image);
            for (String size : new String[] {"SizeX", "SizeY", "SizeZ", "SizeC", "SizeT"}) {
                pixels.set(size, rtypes.rint(Integer.parseInt(xmlPixels.getAttribute(size))));
            }
            pixels.set("type", rtypes.rstring(xmlPixels.getAttribute("Type")));
            NodeList xmlChannels = xmlPixels.getElementsByTagNameNS("*", "Channel");
            List<Channel> channels = new ArrayList<Channel>();
            for (int c = 0; c < (Integer) rtypes.unwrap(pixels.get("SizeC")); c++) {
                LogicalChannel logicalChannel = new LogicalChannel();
                if (c < xmlChannels.getLength()) {
                    logicalChannel.setName(rtypes.rstring(
                            ((Element) xmlChannels.item(c)).getAttribute("Name")));
                }
                Channel channel = new Channel();
                channel.set("logicalChannel", logicalChannel);
                channels.add(channel);
            }
            pixels.set("channels", channels);
            update.saveAndReturnObject(pixels);
            String target = config.target.get();
            if (target != null) {
                update.saveAndReturnObject(
                        new Link(target.split(":")[0] + "ImageLink", target, image));
            }
            for (Annotation annotation : config.annotations.get()) {
                if (annotation.getId() == null) {
                    update.saveAndReturnObject(annotation);
                }
                update.saveAndReturnObject(new Link("ImageAnnotationLink", image, annotation));
            }
            if (config.doThumbnails.get()) {
                store.getServiceFactory().thumbnail(pixels.getId().getValue(), "at import");
            }
            imported.add(pixels);
        }
        return imported;
    }
}
