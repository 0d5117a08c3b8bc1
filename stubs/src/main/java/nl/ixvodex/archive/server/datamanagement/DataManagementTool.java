// Stand-in for the maker's library class nl.ixvodex.archive.server.datamanagement.DataManagementTool: lists the expired data sets.
package nl.ixvodex.archive.server.datamanagement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.util.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the life-time rules of DataManagementTool.xml, walks the archive data folder (<yyyy>/<MM>/<areaId>/<d>/.../metaData.xml) and writes to
 * the output file one line per file of every data set older than the life time of its type: dataType,absolutePath,areaId,yyyy-MM-dd.
 * It never deletes anything.
 */
public final class DataManagementTool {

    private static final long HOUR = 3600000L;

    private static final String[] SCHEMAS = {"netcdfMetaData.xsd", "simulationMetaData.xsd", "externalForecastMetaData.xsd"};

    private DataManagementTool() {
    }

    public static void runFromArchiveServer(File configFile, File eventsFolder, File configFolder, File dataFolder, Consumer<String> status) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(configFile).getDocumentElement();
        File outputFile = new File(resolveTags(root.getElementsByTagNameNS("*", "outputFile").item(0).getTextContent().trim())).getAbsoluteFile();
        long now = System.currentTimeMillis();
        long defaultLifeTime = getLifeTime(root, "defaultLifeTime", Long.MAX_VALUE);
        String[] types = {"observed", "simulated", "externalForecast"};
        long[] lifeTimes = {getLifeTime(root, "lifeTimeObservedDataSets", defaultLifeTime), getLifeTime(root, "lifeTimeSimulatedDataSets", defaultLifeTime),
                getLifeTime(root, "lifeTimeExternalForecastDataSets", defaultLifeTime)};

        outputFile.getParentFile().mkdirs();
        File tmpFile = new File(outputFile.getPath() + ".tmp");
        int count = 0;
        try (PrintWriter writer = new PrintWriter(tmpFile, StandardCharsets.UTF_8)) {
            File[] years = dataFolder.listFiles(file -> file.isDirectory() && file.getName().matches("\\d{4}"));
            for (File year : years == null ? new File[0] : years) {
                status.accept("searching expired data sets in " + year);
                for (File month : list(year)) {
                    for (File area : list(month)) {
                        for (File day : list(area)) {
                            LocalDate date;
                            try {
                                date = LocalDate.of(Integer.parseInt(year.getName()), Integer.parseInt(month.getName()), Integer.parseInt(day.getName()));
                            } catch (RuntimeException e) {
                                continue;
                            }
                            long time = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                            count += writeExpired(writer, day, area.getName(), date, now - time, types, lifeTimes, defaultLifeTime);
                        }
                    }
                }
            }
        }
        Files.move(tmpFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        status.accept("found " + count + " expired data sets, written to " + outputFile);
    }

    private static int writeExpired(PrintWriter writer, File folder, String areaId, LocalDate date, long age, String[] types, long[] lifeTimes, long defaultLifeTime) throws IOException {
        File metaDataFile = new File(folder, "metaData.xml");
        if (!metaDataFile.exists()) {
            int count = 0;
            for (File child : list(folder)) count += writeExpired(writer, child, areaId, date, age, types, lifeTimes, defaultLifeTime);
            return count;
        }
        String schemaName = ArchiveUtil.getSchemaName(metaDataFile);
        String type = "other";
        long lifeTime = defaultLifeTime;
        for (int i = 0; i < types.length; i++) {
            if (SCHEMAS[i].equals(schemaName)) {
                type = types[i];
                lifeTime = lifeTimes[i];
            }
        }
        if (age <= lifeTime) return 0;
        writeFiles(writer, folder, type, areaId, date);
        return 1;
    }

    private static void writeFiles(PrintWriter writer, File file, String type, String areaId, LocalDate date) {
        if (file.isDirectory()) {
            for (File child : list(file)) writeFiles(writer, child, type, areaId, date);
        } else if (!file.getPath().contains(",")) {
            writer.println(type + "," + file.getAbsolutePath() + "," + areaId + "," + date);
        }
    }

    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    private static long getLifeTime(Element root, String name, long defaultValue) {
        NodeList nodes = root.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) return defaultValue;
        Element element = (Element) nodes.item(0);
        String unit = element.getAttribute("unit");
        long unitMillis = unit.equals("hour") ? HOUR : unit.equals("week") ? 168 * HOUR : 24 * HOUR;
        return unitMillis * Long.parseLong(element.getAttribute("multiplier"));
    }

    private static String resolveTags(String text) {
        try {
            return TextUtils.replaceTags(text, '$', '$', System::getProperty);
        } catch (ParseException e) {
            return text;
        }
    }
}
