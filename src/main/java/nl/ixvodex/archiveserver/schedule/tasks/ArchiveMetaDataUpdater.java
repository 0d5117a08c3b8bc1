/*
 * Walks an archive folder tree and rewrites each metaData.xml whose metadata version is not
 * VALUE_0, keeping the original as old_metaData.xml. For each file the visitor reads the schema
 * name, unmarshals the XML and picks a handler: simulation metadata is re-marshalled as it is,
 * while netcdf metadata becomes either observed or external forecast metadata, depending on
 * whether the first referenced NetCDF file has an analysis_time variable. Each handler stamps
 * version VALUE_0, so a later run skips files that were already upgraded. The new XML goes to
 * newMetaData.xml beside the original and is then swapped in by two moves.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.SimulationMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.types.MetaDataVersionType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

import ucar.ma2.Array;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Holds no state apart from the visitor, so one instance can be run over several folders; run is
 * its only public method.
 */
public class ArchiveMetaDataUpdater {

    private static final Logger log = LogManager.getLogger();

    /**
     * Keeps the unmarshalled simulation object itself and changes only its version, so the other
     * fields are written back exactly as they were read.
     */
    private final static class SimulationArchiveMetadataHandler implements ArchiveMetadataHandler {
        SimulationMetaDataComplexType complexType;

        private SimulationArchiveMetadataHandler(SimulationMetaDataComplexType complexType) {
            this.complexType = complexType;
            this.complexType.setVersion(MetaDataVersionType.VALUE_0);
        }

        /**
         * The accessors delegate to the indexed netcdf entry; an index outside 0 to
         * getNetcdfCount() - 1 is passed straight on to the Castor getters.
         */
        @Override
        public int getNetcdfCount() {
            return complexType.getNetcdfCount();
        }

        @Override
        public String getRelativePath(int index) {
            return complexType.getNetcdf(index).getRelativeFilePath();
        }

        @Override
        public int getHeaderCount(int index) {
            return complexType.getNetcdf(index).getHeaderCount();
        }

        @Override
        public ContentHeaderComplexType getHeader(int netcdfIndex, int headerIndex) {
            return complexType.getNetcdf(netcdfIndex).getHeader(headerIndex);
        }

        @Override
        public void marshall(FileWriter writer) throws IOException, MarshalException, ValidationException {
            // Creating the stream writer can throw XMLStreamException, which is wrapped as
            // IOException to fit the interface signature.
            final Marshaller marshaller;
            try {
                marshaller = new Marshaller(XmlUtils.asContentHandler(XmlUtils.createStreamWriter(writer, writer.toString())));
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
            marshaller.setValidation(false); // don't use marshal validation
            marshaller.setRootElement("simulationMetaData");
            marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/simulationMetaData.xsd");
            marshaller.marshal(complexType);
        }
    }

    /**
     * Used for netcdf metadata whose first NetCDF file has no analysis_time variable; the original
     * object is reused with only its version changed.
     */
    private final static class ObservedArchiveMetadataHandler implements ArchiveMetadataHandler {

        NetcdfMetaDataComplexType complexType;

        private ObservedArchiveMetadataHandler(NetcdfMetaDataComplexType oldComplexType) {
            this.complexType = oldComplexType;
            this.complexType.setVersion(MetaDataVersionType.VALUE_0);
        }

        public NetcdfMetaDataComplexType getComplexType() {
            return complexType;
        }

        public int getNetcdfCount() {
            return complexType.getNetcdfCount();
        }

        public String getRelativePath(int index) {
            return complexType.getNetcdf(index).getRelativeFilePath();
        }

        public int getHeaderCount(int index) {
            return complexType.getNetcdf(index).getHeaderCount();
        }

        public ContentHeaderComplexType getHeader(int netcdfIndex, int headerIndex) {
            return complexType.getNetcdf(netcdfIndex).getHeader(headerIndex);
        }

        public void marshall(FileWriter writer) throws IOException, MarshalException, ValidationException {
            // The stream writer is closed when this block ends, before the caller closes the
            // FileWriter; an XMLStreamException raised inside the block becomes an IOException.
            try (AutoCloseableXMLStreamWriter streamWriter = XmlUtils.createStreamWriter(writer, "netcdfMetaData")) {
                Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
                marshaller.setValidation(false); // don't use marshal validation
                marshaller.setRootElement("netcdfMetaData");
                marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/netcdfMetaData.xsd");
                marshaller.marshal(this.complexType);
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Turns netcdf metadata into external forecast metadata: each netcdf entry is copied field by
     * field into a new entry type, and all entries get the same external forecast time, taken from
     * analysis_time.
     */
    private final static class ExternalForecastArchiveMetadataHandler implements ArchiveMetadataHandler {

        ExternalForecastMetaDataComplexType newComplexType;

        private ExternalForecastArchiveMetadataHandler(Variable externalForecastVariable, NetcdfMetaDataComplexType oldComplexType) throws IOException {
            // Only the first element of analysis_time is used, so a variable holding several times
            // still gives one forecast time for every entry.
            final Array analysisTimeDoubleArray = externalForecastVariable.read();
            final double analysisTimeDouble = analysisTimeDoubleArray.getDouble(0);
            this.newComplexType = new ExternalForecastMetaDataComplexType();
            newComplexType.setVersion(MetaDataVersionType.VALUE_0);
            // The new array has exactly one entry per old entry, in the same order, so indexes
            // match between the old and new metadata.
            final int n = oldComplexType.getNetcdfCount();
            final ExternalForecastNetcdfComplexType[] newComplexTypeNetcdfArray = new ExternalForecastNetcdfComplexType[n];
            // The value is rounded and treated as minutes, then turned into milliseconds: 30.4
            // rounds to 30, giving 30 * 60 * 1000 = 1,800,000. Math.round returns a long, so the
            // product is computed in long arithmetic.
            final long analysisTimeLong = Math.round(analysisTimeDouble) * 60 * 1000;
            for (int i = 0; i < n; i++) {
                final ObservedNetcdfComplexType oldNetcdfComplexType = oldComplexType.getNetcdf(i);
                final ExternalForecastNetcdfComplexType newNetcdfComplexType = new ExternalForecastNetcdfComplexType();
                newNetcdfComplexType.setAreaId(oldNetcdfComplexType.getAreaId());
                newNetcdfComplexType.setCreationTime(oldNetcdfComplexType.getCreationTime());
                newNetcdfComplexType.setEndTime(oldNetcdfComplexType.getEndTime());
                // The time is built in GMT, so the stored forecast time does not depend on the
                // server's default time zone.
                newNetcdfComplexType.setExternalForecastTime(ArchiveCastorUtils.createDateTime(analysisTimeLong, TimeZone.getTimeZone("GMT")));
                newNetcdfComplexType.setHeader(oldNetcdfComplexType.getHeader());
                newNetcdfComplexType.setRelativeFilePath(oldNetcdfComplexType.getRelativeFilePath());
                newNetcdfComplexType.setSourceId(oldNetcdfComplexType.getSourceId());
                newNetcdfComplexType.setStartTime(oldNetcdfComplexType.getStartTime());
                newNetcdfComplexType.setStatistics(oldNetcdfComplexType.getStatistics());
                newNetcdfComplexType.setTimeSeriesType(oldNetcdfComplexType.getTimeSeriesType());
                newNetcdfComplexType.setValueType(oldNetcdfComplexType.getValueType());
                newComplexTypeNetcdfArray[i] = newNetcdfComplexType;
            }
            newComplexType.setNetcdf(newComplexTypeNetcdfArray);
        }

        public int getNetcdfCount() {
            return newComplexType.getNetcdfCount();
        }

        public String getRelativePath(int index) {
            return newComplexType.getNetcdf(index).getRelativeFilePath();
        }

        public int getHeaderCount(int index) {
            return newComplexType.getNetcdf(index).getHeaderCount();
        }

        public ContentHeaderComplexType getHeader(int netcdfIndex, int headerIndex) {
            return newComplexType.getNetcdf(netcdfIndex).getHeader(headerIndex);
        }

        public void marshall(FileWriter writer) throws IOException, MarshalException, ValidationException {
            try (AutoCloseableXMLStreamWriter streamWriter = XmlUtils.createStreamWriter(writer, "externalForecastMetaData")) {
                Marshaller marshaller = new Marshaller(XmlUtils.asContentHandler(streamWriter));
                marshaller.setValidation(false); // don't use marshal validation
                marshaller.setRootElement("externalForecastMetaData");
                marshaller.setSchemaLocation("http://www.ixvodex.nl/fews/archive http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/externalForecastMetaData.xsd");
                marshaller.marshal(newComplexType);
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }

        }
    }

    /**
     * Gives the three metadata kinds one shape: access to each netcdf entry's relative path and
     * headers, plus marshalling of the whole document to a writer.
     */
    private interface ArchiveMetadataHandler {
        int getNetcdfCount();

        String getRelativePath(int index);

        int getHeaderCount(int index);

        ContentHeaderComplexType getHeader(int netcdfIndex, int headerIndex);

        void marshall(FileWriter writer) throws IOException, MarshalException, ValidationException;
    }

    /**
     * Writes the handler's XML as UTF-8 into newMetaData.xml in the same folder and returns that
     * file, overwriting any earlier newMetaData.xml. The original stays untouched, so a failure
     * here does not lose it. Castor marshal and validation exceptions are rethrown unchecked and
     * end up in the visitor's catch.
     */
    private static File writeNewMetaDataFile(File orgFile, Path currentFolder, ArchiveMetadataHandler archiveMetadataHandler) throws IOException {
        File newMetaDataFile = new File(currentFolder.toFile(), "newMetaData.xml");
        try (FileWriter writer = new FileWriter(newMetaDataFile, StandardCharsets.UTF_8)) {
            if(log.isDebugEnabled()) {
                log.debug("Unmarshalling " + orgFile.getAbsolutePath());
            }
            archiveMetadataHandler.marshall(writer);
        } catch (MarshalException | ValidationException e) {
            throw new RuntimeException(e);
        }
        return newMetaDataFile;
    }

    /**
     * Moves the original to old_ plus its name, for example old_metaData.xml, before
     * newMetaData.xml takes the freed name, so the original is kept as a backup. ATOMIC_MOVE makes
     * each rename all or nothing and throws if the file system cannot move atomically.
     */
    private static void renameMetadataFiles(Path path, File orgFile, String filename, File newMetaDataFile) throws IOException {
        final String oldFileNameTarget = "old_" + filename;
        final File oldFileTarget = new File(orgFile.getParent(), oldFileNameTarget);
        Files.move(path, oldFileTarget.toPath(), StandardCopyOption.ATOMIC_MOVE);
        final File newMetaDataFileTarget = new File(orgFile.getParent(), filename);
        Files.move(newMetaDataFile.toPath(), newMetaDataFileTarget.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The visitor shared by every call to run; it keeps nothing between files.
     */
    private final FileVisitor<Path> updateMetadataFileVisitor = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
            // Any failure for one file is logged, and the walk continues with the next file, so
            // one broken metaData.xml does not stop the rest of the archive.
            try {
                final File orgFile = path.toFile();
                String filename = orgFile.getName();
                Path currentFolder = path.getParent();
                // Only files named exactly metaData.xml are processed; the newMetaData.xml and
                // old_metaData.xml files written by the steps below do not match.
                if (orgFile.exists() && TextUtils.equals(filename, "metaData.xml")) {
                    updateMetaDataFile(path, orgFile, filename, currentFolder);
                }
            } catch (Exception e) {
                log.error("Error when running metadata updater task", e);
            }
            return FileVisitResult.CONTINUE;
        }

        // A null handler means the file needs no upgrade, so nothing is written or renamed.
        private void updateMetaDataFile(Path path, File orgFile, String filename, Path currentFolder) throws IOException {
            if (log.isDebugEnabled())
                log.debug("Processing " + orgFile.getAbsolutePath());
            ArchiveMetadataHandler archiveMetadataHandler = createMetaDataHandler(orgFile, currentFolder);
            if (archiveMetadataHandler == null) return;
            final File newMetaDataFile = writeNewMetaDataFile(orgFile, currentFolder, archiveMetadataHandler);
            renameMetadataFiles(path, orgFile, filename, newMetaDataFile);
        }

        // Reads only the schema name first to choose how to unmarshal, then opens the file again
        // for the full parse. Schemas other than netcdfMetaData.xsd and simulationMetaData.xsd are
        // logged and skipped.
        private ArchiveMetadataHandler createMetaDataHandler(File orgFile, Path currentFolder) throws IOException {
            String schemaName;
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(orgFile))) {
                schemaName = XmlUtils.getSchemaName(inputStream);
            }
            if (TextUtils.equals(schemaName, "netcdfMetaData.xsd")) {
                    return this.getArchiveMetadataHandler(orgFile, currentFolder);
            } else if (TextUtils.equals(schemaName, "simulationMetaData.xsd")) {
                try (BufferedReader reader = new BufferedReader(new FileReader(orgFile))) {
                    SimulationMetaDataComplexType complexType = (SimulationMetaDataComplexType) ArchiveCastorUtils.unmarshal(reader, orgFile.getPath(), SimulationMetaDataComplexType.class);
                    // Metadata already at VALUE_0 is left alone, which makes repeated runs skip
                    // files that were already upgraded.
                    return complexType.getVersion() == MetaDataVersionType.VALUE_0 ? null : new SimulationArchiveMetadataHandler(complexType);
                }
            } else {
                log.debug("Skipping file " + orgFile + " because this schema does not require update " + schemaName);
                return null;
            }
        }

        private ArchiveMetadataHandler getArchiveMetadataHandler(File orgFile, Path currentFolder) throws IOException {
            final NetcdfMetaDataComplexType oldComplexType;
            try (BufferedReader reader = new BufferedReader(new FileReader(orgFile))) {
                oldComplexType = (NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(reader, orgFile.getPath(), NetcdfMetaDataComplexType.class);
            }
            // Applies the same version check as for simulation metadata, before any NetCDF file is
            // opened.
            return (oldComplexType.getVersion() == MetaDataVersionType.VALUE_0) ? null : determineHandlerFromNetcdf(currentFolder, oldComplexType);
        }

        // Chooses the handler for all entries from the first entry's NetCDF file only, resolved
        // against the metadata file's folder; for example, data/a.nc listed in /archive/x resolves
        // to /archive/x/data/a.nc.
        private ArchiveMetadataHandler determineHandlerFromNetcdf(Path currentFolder, NetcdfMetaDataComplexType oldComplexType) throws IOException {
            final String relativeFilePath = oldComplexType.getNetcdf(0).getRelativeFilePath();
            final Path netcdfPath = currentFolder.resolve(relativeFilePath);
            if (log.isDebugEnabled()) {
                log.debug("Processing " + netcdfPath);

            }
            // A missing NetCDF file makes this metadata file be skipped with a warning rather than
            // counted as a failure.
            if (!netcdfPath.toFile().exists()) {
                log.warn("Skipping upgrade of " + netcdfPath + " because file does not exist!");
                return null;
            }
            // The dataset is closed only after the handler is built, and
            // ExternalForecastArchiveMetadataHandler reads analysis_time in its constructor, so
            // that read happens while the file is still open.
            try (NetcdfDataset netcdfDataset = new NetcdfDataset(NetcdfDataset.openFile(netcdfPath.toString(), null))) {
                Variable externalForecastVariable = netcdfDataset.findVariable("analysis_time");
                return externalForecastVariable == null ? new ObservedArchiveMetadataHandler(oldComplexType) : new ExternalForecastArchiveMetadataHandler(externalForecastVariable, oldComplexType);
            }
        }
    };


    /**
     * Walks the whole tree below archiveDataFolder without following symbolic links and rewrites
     * metadata in place. Errors for a single metadata file are logged, while a failure of the walk
     * itself, such as an unreadable entry reported to SimpleFileVisitor.visitFileFailed,
     * propagates as an IOException.
     */
    public void run(File archiveDataFolder) throws IOException {
        Files.walkFileTree(archiveDataFolder.toPath(), this.updateMetadataFileVisitor);
    }
}
