/*
 * Finds observed NetCDF metadata entries that lack a source id and fills them in from the
 * catalogue client's file-name-to-source-id mapping. Analysis runs as initAnalysis (loads the
 * mapping and clears earlier results), then setMetaDataFile once per metadata file, then
 * finishAnalysis, which writes the collected "path,sourceId" lines through HealthCheckerUtil.
 * Repair runs separately as initRepair, repair per reported file, then finishRepair. Each repair
 * call rewrites the metaData.xml next to the data file, and getBackup names that same file. The
 * status string is updated at each stage so callers can poll progress.
 */
package nl.ixvodex.archiveserver.healthchecker.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.archive.util.ArchiveCastorUtils;
import nl.ixvodex.archive.util.metadata.observed.MetaDataWriter;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.healthchecker.HealthCheckerUtil;
import nl.ixvodex.fews.castor.archive.NetcdfMetaDataComplexType;
import nl.ixvodex.fews.castor.archive.ObservedNetcdfComplexType;

public class ObservedMetaDataSourceIdHealthCheck implements HealthCheck {

    private final static String HEALTH_CHECK_ID = "ObservedMetaDataSourceIdHealthCheck";

    private final EmbeddedClient embeddedClient;

    /**
     * Maps a bare file name to the source ids known for it. It stays null until initAnalysis loads
     * it, and setMetaDataFile dereferences it, so initAnalysis must run first.
     */
    private Map<String, Set<String>> sourceIdMapping = null;

    /**
     * One entry per detected problem, formatted as "absoluteNetcdfPath,sourceId". It is cleared by
     * initAnalysis and written out by finishAnalysis.
     */
    private final ArrayList<String> actions = new ArrayList<>();

    private final File resultsFolder;

    private String status = null;


    public ObservedMetaDataSourceIdHealthCheck(EmbeddedClient embeddedClient, File resultsFolder) {
        this.embeddedClient = embeddedClient;
        this.resultsFolder = resultsFolder;
    }

    @Override
    public String getId() {
        return HEALTH_CHECK_ID;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getDescription() {
        return "Missing source ids in observed data sets";
    }

    @Override
    public void initAnalysis() {
        status = "initializing task";
        try {
            // The IOException is wrapped because initAnalysis declares no checked exceptions, so a
            // failing mapping lookup aborts the analysis.
            sourceIdMapping = embeddedClient.getFileNameSourceIdMapping();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        actions.clear();
    }

    @Override
    public Set<File> getBackup(File file) {
        Set<File> set = new HashSet<>();
        // The backup is the metaData.xml in the data file's folder, which is the file
        // updateMetaData rewrites.
        File metaDataFile = new File(file.getParentFile(), "metaData.xml");
        set.add(metaDataFile);
        return set;
    }

    @Override
    public void initRepair() {
        status = "repair started";
    }

    @Override
    public void finishRepair() {
        status = "repair finished";
    }

    @Override
    public void repair(File netcdfFile, String... args) throws Exception {
        // The single argument is the source id taken from the analysis line. Any other argument
        // count, or a data file that no longer exists, leaves the metadata untouched.
        if (args.length != 1) {
            return;
        }
        if (!netcdfFile.exists()) {
            return;
        }
        File metaDataFile = new File(netcdfFile.getParentFile(), "metaData.xml");
        updateMetaData(netcdfFile, metaDataFile, args[0]);
    }

    /**
     * Every entry whose relative path equals the data file's bare name gets the given source id,
     * overwriting any existing one. The whole document is then written back.
     */
    private static void updateMetaData(File file, File metaDataFile, String sourceId) throws IOException {
        NetcdfMetaDataComplexType metaDataComplexType;
        try (BufferedReader metaDataReader = new BufferedReader(new FileReader(metaDataFile))) {
            metaDataComplexType = (NetcdfMetaDataComplexType) ArchiveCastorUtils.unmarshal(metaDataReader, metaDataFile.getPath(), NetcdfMetaDataComplexType.class);
            for (int i = 0; i < metaDataComplexType.getNetcdfCount(); i++) {
                String fileName = metaDataComplexType.getNetcdf(i).getRelativeFilePath();
                if (fileName.equals(file.getName())) {
                    metaDataComplexType.getNetcdf(i).setSourceId(sourceId);
                }
            }
        }
        // Writing happens after the try block, so the reader on the same file is already closed.
        MetaDataWriter.writeXml(metaDataComplexType, metaDataFile);
    }

    @Override
    public void setMetaDataFile(File file, String schemaName) {
        // Only netcdfMetaData.xsd documents are inspected; metadata of any other schema is skipped
        // without changing status.
        if (!schemaName.equals("netcdfMetaData.xsd")) {
            return;
        }
        status = "analyzing file " + file;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            NetcdfMetaDataComplexType metaDataComplexType = (NetcdfMetaDataComplexType)
                    ArchiveCastorUtils.unmarshal(reader, file.getPath(), NetcdfMetaDataComplexType.class);
            for (int i = 0; i < metaDataComplexType.getNetcdfCount(); i++) {
                ObservedNetcdfComplexType netcdf = metaDataComplexType.getNetcdf(i);
                // Entries that already carry a source id are not problems and are skipped.
                if (netcdf.getSourceId() == null) {
                    String relativeFile = netcdf.getRelativeFilePath();
                    String fileName = new File(relativeFile).getName();
                    // The mapping is keyed by bare name. For example, relative path "sub/a.nc" is
                    // looked up as "a.nc", and with mapping {"a.nc" -> {"S1"}} the action becomes
                    // "<metadata folder>/sub/a.nc,S1".
                    if (sourceIdMapping.containsKey(fileName)) {
                        Set<String> sourceIds = sourceIdMapping.get(fileName);
                        // A file name known under several source ids is ambiguous, so it is not
                        // reported.
                        if (sourceIds.size() <= 1) {
                            String sourceId = sourceIds.iterator().next();
                            File netcdfFile = new File(file.getParentFile(), relativeFile);
                            actions.add(netcdfFile.getAbsolutePath() + "," + sourceId);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void finishAnalysis() throws IOException {
        // The reported count is the number of action lines collected since the last initAnalysis.
        status = "task finished, " + actions.size() + " problems detected";
        HealthCheckerUtil.writeAnalysisFile(HEALTH_CHECK_ID, actions, resultsFolder);
    }

}
