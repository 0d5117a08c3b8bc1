// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.ArchiveMetaDataReader: reads a metaData.xml into the MetaData of its kind.
package nl.ixvodex.archive.util.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.config.ConfigMetaData;
import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaData;
import nl.ixvodex.archive.util.metadata.logs.LogFileMetaData;
import nl.ixvodex.archive.util.metadata.messages.ArchivedMessages;
import nl.ixvodex.archive.util.metadata.messages.MessagesMetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.archive.util.metadata.netcdf.ThresholdCrossings;
import nl.ixvodex.archive.util.metadata.observed.ObservedMetaData;
import nl.ixvodex.archive.util.metadata.product.ProductsMetaData;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurves;
import nl.ixvodex.archive.util.metadata.ratingcurve.RatingCurvesMetaData;
import nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData;
import nl.ixvodex.archive.util.metadata.snapshot.SnapShotMetaData;
import nl.ixvodex.fews.castor.archive.ContentHeaderComplexType;
import nl.ixvodex.fews.castor.archive.DateTimeComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ExternalForecastNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.SimulationFileComplexType;
import nl.ixvodex.fews.castor.archive.SimulationMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.SimulationNetcdfComplexType;
import nl.ixvodex.fews.castor.archive.SimulationPropertyComplexType;
import nl.ixvodex.fews.castor.archive.StatisticsComplexType;
import nl.ixvodex.fews.castor.archive.ThresholdCrossingsComplexType;
import nl.ixvodex.fews.castor.archive.types.ArchiveTimeSeriesType;
import nl.ixvodex.util.ClasspathSchemaFactory;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Validates the file against its schema (an invalid file throws) and reads it: netcdfMetaData, externalForecastMetaData and
 * simulationMetaData with Castor, the other kinds with DOM. Paths in the file are relative to its folder; times are GMT.
 * A data set's area and creation time are those of its first entry and its latest entry.
 */
public final class ArchiveMetaDataReader {

    private static final ClasspathSchemaFactory SCHEMAS = new ClasspathSchemaFactory(ArchiveMetaDataReader.class, "/");
    private static final Set<String> SCHEMA_NAMES = Set.of("netcdfMetaData.xsd", "externalForecastMetaData.xsd", "simulationMetaData.xsd", "messagesMetaData.xsd",
            "ratingCurvesMetaData.xsd", "configMetaData.xsd", "productsMetaData.xsd", "snapShotMetaData.xsd", "logFileMetaData.xsd");

    private ArchiveMetaDataReader() {
    }

    /** The data set of the metaData.xml, null for a schema that is no metadata kind. */
    public static MetaData readMetaData(File metaDataFile, String schemaName) throws Exception {
        if (!SCHEMA_NAMES.contains(schemaName)) return null;
        XmlUtils.validate(metaDataFile.getPath(), FileUtils.readText(metaDataFile), SCHEMAS);
        switch (schemaName) {
            case "netcdfMetaData.xsd": return readObserved(metaDataFile);
            case "externalForecastMetaData.xsd": return readExternalForecast(metaDataFile);
            case "simulationMetaData.xsd": return readSimulation(metaDataFile);
            default: return readOther(metaDataFile, schemaName);
        }
    }

    private static ObservedMetaData readObserved(File file) throws Exception {
        NetcdfMetaDataComplexType xml = (NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(file, NetcdfMetaDataComplexType.class);
        List<NetcdfContent> netcdfs = new ArrayList<>();
        long creationTime = Long.MIN_VALUE;
        for (ObservedNetcdfComplexType netcdf : xml.getNetcdf()) {
            netcdfs.add(new NetcdfContent(netcdf.getRelativeFilePath(), netcdf.getAreaId(), netcdf.getSourceId(), new Period(time(netcdf.getStartTime()), time(netcdf.getEndTime())),
                    time(netcdf.getCreationTime()), Long.MIN_VALUE, NetcdfContent.ValueType.valueOf(netcdf.getValueType().name()), thresholdCrossings(netcdf.getStatistics()),
                    headers(netcdf.getHeader()), false));
            creationTime = Math.max(creationTime, time(netcdf.getCreationTime()));
        }
        ArchiveTimeSeriesType timeSeriesType = xml.getNetcdf(0).getTimeSeriesType();
        return new ObservedMetaData(file, xml.getNetcdf(0).getAreaId(), creationTime, timeSeriesType, netcdfs);
    }

    private static ExternalForecastMetaData readExternalForecast(File file) throws Exception {
        ExternalForecastMetaDataComplexType xml = (ExternalForecastMetaDataComplexType) ArchiveCastorUtils.unmarshal(file, ExternalForecastMetaDataComplexType.class);
        List<NetcdfContent> netcdfs = new ArrayList<>();
        Set<String> sourceIds = new TreeSet<>();
        long creationTime = Long.MIN_VALUE;
        for (ExternalForecastNetcdfComplexType netcdf : xml.getNetcdf()) {
            netcdfs.add(new NetcdfContent(netcdf.getRelativeFilePath(), netcdf.getAreaId(), netcdf.getSourceId(), new Period(time(netcdf.getStartTime()), time(netcdf.getEndTime())),
                    time(netcdf.getCreationTime()), time(netcdf.getExternalForecastTime()), NetcdfContent.ValueType.valueOf(netcdf.getValueType().name()),
                    thresholdCrossings(netcdf.getStatistics()), headers(netcdf.getHeader()), false));
            if (netcdf.getSourceId() != null) sourceIds.add(netcdf.getSourceId());
            creationTime = Math.max(creationTime, time(netcdf.getCreationTime()));
        }
        return new ExternalForecastMetaData(file, xml.getNetcdf(0).getAreaId(), creationTime, sourceIds, netcdfs);
    }

    /** Times left out default to the creation time (else the file's last change); the period to [startTime or time0, endTime or time0]. */
    private static SimulationMetaData readSimulation(File file) throws Exception {
        SimulationMetaDataComplexType xml = (SimulationMetaDataComplexType) ArchiveCastorUtils.unmarshal(file, SimulationMetaDataComplexType.class);
        long creationTime = xml.getCreationTime() == null ? file.lastModified() : time(xml.getCreationTime());
        long time0 = xml.getTime0() == null ? creationTime : time(xml.getTime0());
        long dispatchTime = xml.getDispatchTime() == null ? creationTime : time(xml.getDispatchTime());
        Period period = new Period(xml.getStartTime() == null ? time0 : time(xml.getStartTime()), xml.getEndTime() == null ? time0 : time(xml.getEndTime()));
        Set<String> sourceIds = new LinkedHashSet<>(List.of(xml.getSourceId()));
        String sourceId = sourceIds.isEmpty() ? null : sourceIds.iterator().next();
        List<NetcdfContent> netcdfs = new ArrayList<>();
        int size = 0;
        for (SimulationNetcdfComplexType netcdf : xml.getNetcdf()) {
            netcdfs.add(new NetcdfContent(netcdf.getRelativeFilePath(), xml.getAreaId(), sourceId, period, creationTime, Long.MIN_VALUE, NetcdfContent.ValueType.SCALAR, null,
                    headers(netcdf.getHeader()), false));
            for (ContentHeaderComplexType header : netcdf.getHeader()) size += header.getLocationIdCount();
        }
        Properties properties = new Properties();
        for (SimulationPropertyComplexType property : xml.getProperty()) addProperty(properties, property);
        String whatIf = xml.getWhatIfScenario() == null ? null : xml.getWhatIfScenario().getRelativeFilePath();
        return new SimulationMetaData(file, xml.getAreaId(), creationTime, sourceIds, xml.getWorkflowId(), time0, dispatchTime, period, size, netcdfs,
                paths(xml.getReport()), paths(xml.getState()), paths(xml.getModifier()), whatIf, properties);
    }

    /** type: string (default), int, bool or boolean, float, double, dateTime ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm:ss", GMT). */
    private static void addProperty(Properties properties, SimulationPropertyComplexType property) throws Exception {
        String type = property.getType() == null ? "string" : property.getType().toLowerCase();
        String value = property.getValue();
        switch (type) {
            case "int": properties.add(property.getKey(), PropertyType.INT, Integer.valueOf(value)); break;
            case "bool":
            case "boolean": properties.add(property.getKey(), PropertyType.BOOLEAN, Boolean.valueOf(value)); break;
            case "float": properties.add(property.getKey(), PropertyType.FLOAT, Float.valueOf(value)); break;
            case "double": properties.add(property.getKey(), PropertyType.DOUBLE, Double.valueOf(value)); break;
            case "datetime":
                String[] dateAndTime = value.trim().split("[ T]");
                properties.add(property.getKey(), PropertyType.DATE_TIME, ArchiveCastorUtils.getDateTime(Date.parseDate(dateAndTime[0]), Time.parseTime(dateAndTime[1]), TimeZoneUtils.GMT));
                break;
            default: properties.add(property.getKey(), PropertyType.STRING, value);
        }
    }

    private static MetaData readOther(File file, String schemaName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        File folder = file.getParentFile();
        String areaId = text(root, "areaId");
        switch (schemaName) {
            case "messagesMetaData.xsd":
            case "ratingCurvesMetaData.xsd":
                boolean messages = schemaName.equals("messagesMetaData.xsd");
                List<ArchivedMessages> messageFiles = new ArrayList<>();
                List<RatingCurves> ratingCurves = new ArrayList<>();
                long creationTime = Long.MIN_VALUE;
                for (Element entry : children(root, messages ? "messages" : "ratingCurves")) {
                    Period period = new Period(time(entry, "startTime"), time(entry, "endTime"));
                    if (messages) messageFiles.add(new ArchivedMessages(text(entry, "areaId"), text(entry, "relativeFilePath"), period, time(entry, "creationTime")));
                    else ratingCurves.add(new RatingCurves(text(entry, "areaId"), text(entry, "relativeFilePath"), period, time(entry, "creationTime")));
                    creationTime = Math.max(creationTime, time(entry, "creationTime"));
                    if (areaId == null) areaId = text(entry, "areaId");
                }
                return messages ? new MessagesMetaData(file, areaId, creationTime, messageFiles) : new RatingCurvesMetaData(file, areaId, creationTime, ratingCurves);
            case "configMetaData.xsd":
                return new ConfigMetaData(file, areaId, time(root, "creationTime"), new File(folder, text(root, "relativeFilePath")));
            case "snapShotMetaData.xsd":
                return new SnapShotMetaData(file, areaId, time(root, "creationTime"), new File(folder, text(root, "relativeFilePath")));
            case "productsMetaData.xsd":
                List<File> products = new ArrayList<>();
                for (Element product : children(root, "relativeFilePath")) products.add(new File(folder, product.getTextContent().trim()));
                return new ProductsMetaData(file, areaId, time(root, "creationTime"), text(root, "sourceId"), products);
            default:
                List<String> eventCodes = new ArrayList<>();
                for (Element eventCode : children(root, "eventCode")) eventCodes.add(eventCode.getTextContent().trim());
                return new LogFileMetaData(file, areaId, time(root, "creationTime"), new File(folder, text(root, "relativeFilePath")), text(root, "level"), eventCodes,
                        time(root, "startTime"), time(root, "endTime"), time(root, "creationTime"));
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) children.add((Element) node);
        }
        return children;
    }

    private static String text(Element parent, String localName) {
        List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0).getTextContent().trim();
    }

    private static long time(Element parent, String localName) throws Exception {
        Element element = children(parent, localName).get(0);
        return ArchiveCastorUtils.getDateTime(Date.parseDate(element.getAttribute("date")), Time.parseTime(element.getAttribute("time")), TimeZoneUtils.GMT);
    }

    private static long time(DateTimeComplexType dateTime) {
        return ArchiveCastorUtils.getDateTime(dateTime.getDate(), dateTime.getTime(), TimeZoneUtils.GMT);
    }

    private static Map<String, Set<String>> headers(ContentHeaderComplexType[] headers) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (ContentHeaderComplexType header : headers) map.computeIfAbsent(header.getParameterId(), p -> new TreeSet<>()).addAll(List.of(header.getLocationId()));
        return map;
    }

    private static List<ThresholdCrossings> thresholdCrossings(StatisticsComplexType statistics) {
        List<ThresholdCrossings> crossings = new ArrayList<>();
        if (statistics == null) return crossings;
        for (ThresholdCrossingsComplexType crossing : statistics.getThresholdCrossings()) crossings.add(new ThresholdCrossings(List.of(crossing.getThresholdCrossingId())));
        return crossings;
    }

    private static List<String> paths(SimulationFileComplexType[] files) {
        List<String> paths = new ArrayList<>();
        for (SimulationFileComplexType file : files) paths.add(file.getRelativeFilePath());
        return paths;
    }
}
