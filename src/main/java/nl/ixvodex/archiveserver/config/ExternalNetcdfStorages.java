/*
 * Holds two lists of configured NetCDF storages, external and simulated forecasting, with count
 * and index lookups, an id lookup, and filtered views of the external ones by data folder or
 * THREDDS catalogue URL.
 */
package nl.ixvodex.archiveserver.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExternalNetcdfStorages
{
    private final ArrayList<ExternalNetcdfStorage> externalNetcdfStorages;
    private final ArrayList<SimulatedForecastingNetcdfStorage> simulatedForecastingNetcdfStorages;

    public ExternalNetcdfStorages(ArrayList<ExternalNetcdfStorage> externalNetcdfStorages, ArrayList<SimulatedForecastingNetcdfStorage> simulatedForecastingNetcdfStorages)
    {
        // The external list is copied, so later changes to the caller's list do not reach it; the
        // simulated list below is kept as passed in.
        this.externalNetcdfStorages = new ArrayList<>(externalNetcdfStorages);
        this.simulatedForecastingNetcdfStorages = simulatedForecastingNetcdfStorages;
    }

    public int externalStoragesCount()
    {
        return this.externalNetcdfStorages.size();
    }


    public int simulatedForecastingCount()
    {
        return this.simulatedForecastingNetcdfStorages.size();
    }

    public SimulatedForecastingNetcdfStorage getSimulatedNetcdfStorage(int i)
    {
        return this.simulatedForecastingNetcdfStorages.get(i);
    }

    public Map<File, List<ExternalNetcdfStorage>> getFileBasedExternalNetcdfStorages()
    {
        // Storages without a data folder are dropped and those sharing a folder land in one list,
        // e.g. folders A, A, null give {A: [first, second]}.
        return this.externalNetcdfStorages.stream().filter(externalNetcdfStorage -> externalNetcdfStorage.getDataFolder() != null).collect(Collectors.groupingBy(ExternalNetcdfStorage::getDataFolder));
    }

    public List<ExternalNetcdfStorage> getThreddsExternalNetcdfStorages()
    {
        // A storage with both a folder and a URL appears in both views.
        return this.externalNetcdfStorages.stream().filter(externalNetcdfStorage -> externalNetcdfStorage.getThreddsCatalogueURL() != null).collect(Collectors.toList());
    }

    public ExternalNetcdfStorage getExternalNetcdfForecastStorage(int i) { return this.externalNetcdfStorages.get(i); }

    public ExternalNetcdfStorage getExternalNetcdfForecastStorage(String id)
    {
        for ( ExternalNetcdfStorage externalNetcdfStorage : this.externalNetcdfStorages )
        {
            // Returns the first match in list order, or null when none matches.
            if (externalNetcdfStorage.getId().equals(id))
            {
                return externalNetcdfStorage;
            }
        }

        return null;
    }


}
