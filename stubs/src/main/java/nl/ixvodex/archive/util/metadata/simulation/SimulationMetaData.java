// Stand-in for the maker's library class nl.ixvodex.archive.util.metadata.simulation.SimulationMetaData: a simulated data set read from its metaData.xml
package nl.ixvodex.archive.util.metadata.simulation;

import java.io.File;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archive.util.metadata.netcdf.NetcdfContent;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;

public class SimulationMetaData extends MetaData {

    private Set<String> sourceIds;
    private String workFlowId;
    private long time0;
    private long dispatchTime;
    private Period period;
    private int size;
    private List<NetcdfContent> netcdfs;
    private List<String> reports;
    private List<String> states;
    private List<String> modifiers;
    private String relativePathWhatIfScenario;
    private Properties properties;

    public SimulationMetaData(File metaDataFile, String areaId, long dataSetCreationTime, Set<String> sourceIds, String workFlowId, long time0, long dispatchTime, Period period, int size, List<NetcdfContent> netcdfs, List<String> reports, List<String> states, List<String> modifiers, String relativePathWhatIfScenario, Properties properties) {
        super(metaDataFile, areaId, dataSetCreationTime);
        this.sourceIds = sourceIds;
        this.workFlowId = workFlowId;
        this.time0 = time0;
        this.dispatchTime = dispatchTime;
        this.period = period;
        this.size = size;
        this.netcdfs = netcdfs;
        this.reports = reports;
        this.states = states;
        this.modifiers = modifiers;
        this.relativePathWhatIfScenario = relativePathWhatIfScenario;
        this.properties = properties;
    }

    public Set<String> getSourceIds() {
        return sourceIds;
    }

    public String getWorkFlowId() {
        return workFlowId;
    }

    public long getTime0() {
        return time0;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public Period getPeriod() {
        return period;
    }

    public int getSize() {
        return size;
    }

    public List<NetcdfContent> getNetcdfs() {
        return netcdfs;
    }

    public List<String> getReports() {
        return reports;
    }

    public List<String> getStates() {
        return states;
    }

    public List<String> getModifiers() {
        return modifiers;
    }

    public String getRelativePathWhatIfScenario() {
        return relativePathWhatIfScenario;
    }

    public Properties getProperties() {
        return properties;
    }

    public int netcdfFileCount() {
        return netcdfs.size();
    }

    public NetcdfContent getNetcdf(int i) {
        return netcdfs.get(i);
    }

    /** @return the number of time series (headers times locations) */
    public int size() {
        return size;
    }

    public int reportsFileCount() {
        return reports.size();
    }

    public String getRelativeReportsPath(int i) {
        return reports.get(i);
    }

    public int statesFileCount() {
        return states.size();
    }

    public String getRelativeStatesPath(int i) {
        return states.get(i);
    }

    public int modifierFileCount() {
        return modifiers.size();
    }

    public String getRelativeModifierPath(int i) {
        return modifiers.get(i);
    }
}
