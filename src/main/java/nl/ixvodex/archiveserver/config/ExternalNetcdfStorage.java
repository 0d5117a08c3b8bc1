/*
 * Holds the configuration of one external NetCDF archive storage, read from either a local data
 * folder or a THREDDS catalogue URL paired with a file server URL. Instances come only from the
 * nested ExternalNetcdfStorageBuilder: one of its two constructors picks the storage kind, chained
 * setters fill optional values over defaults, and build() hands the builder to the private
 * constructor. That constructor rejects a missing archive time series type, copies the attribute
 * set, but takes over the builder's include/exclude sets and alias list by reference. Folder, URL
 * and file membership questions are delegated to the two configured filter objects.
 */
package nl.ixvodex.archiveserver.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageDataFolderFilter;
import nl.ixvodex.archiveserver.config.datafolderfilter.ExternalNetcdfStorageFileNameFilter;
import nl.ixvodex.fews.castor.archive.types.NetcdfStorageTimeSeriesType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Box;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exactly one of dataFolder and threddsCatalogueURL is non-null, fixed by which builder
 * constructor was used, and fileServerURL is non-null only together with threddsCatalogueURL.
 */
public final class ExternalNetcdfStorage
{
    /**
     * Identifier for associated external storage.
     */
    final private String id;

    /**
     * Folder path where external archive is located
     * This option is mutually exclusive with threddsCatalogueURL attribute.
     * Only one of them is defined at the same time
     */
    final private File dataFolder;
    /**
     * URL path where thredds catalogue is located
     * This option is mutually exclusive with dataFolder attribute.
     * Only one of them is defined at the same time
     */
    final private String threddsCatalogueURL;
    /**
     * URL path where fileserver is located
     * This option is passed together with the threddsCatalogueURL
     */
    final private String fileServerURL;

    /**
     * Prefix for wms layer locations.
     */
    final private String layerLocationPrefix;

    /**
     * Each holds the attribute id given to the matching builder setter, or null when that setter
     * was never called.
     */
    final private String attributeForModuleInstanceId;
    final private String attributeForTimeStep;
    final private String attributeForQualifiers;
    final private String attributeForTaskRunId;
    final private String attributeForWorkflowId;
    final private String attributeForAreaId;
    final private String attributeForSourceId;
    final private String attributeForEnsembleId;
    final private String attributeForGridId;

    /**
     * Set of attributes
     */
    final private Set<Box<String, String>> attributes;

    /**
     * Queried only through isAlwaysIncludedAttribute and isAlwaysExcludedAttribute; these are the
     * builder's own HashSet objects, not copies.
     */
    final private Set<String> alwaysIncludedAttributes;
    final private Set<String> alwaysExcludedAttributes;

    /**
     * ArchiveTimeSeries type to create for the attributes in this external netcdf storage
     */
    final private NetcdfStorageTimeSeriesType archiveTimeSeriesType;
    /**
     * Data folder filter used to exclude folders.
     */
    final private ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter;
    /**
     * File name filter used to decide which files belong to this storage.
     */
    final private ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter;

    /**
     * Pattern used to convert from attribute values to DateTime (e.g. YYYYMMDDHHmm)
     */
    final private String forecastTimePattern;

    /**
     * The maximum number of unique values in an attribute
     */
    private final int maximumUniqueAttributeValues;
    /**
     * List of location aliases
     */
    private final ArrayList<LocationAlias> locationAliases;


    /**
     * Every setter returns this so calls can be chained, and a value set twice keeps the last one.
     * Calling build() more than once gives storages that share the same include/exclude sets and
     * alias list, since none of these are copied.
     */
    public static class ExternalNetcdfStorageBuilder
    {
        /**
         * Required fields
         */
        private final String id;
        /**
         * Only one of dataFolder and threddsCatalogueURL is set; the other stays null, and
         * fileServerURL follows threddsCatalogueURL.
         */
        private final File dataFolder;
        private final String threddsCatalogueURL;
        private final String fileServerURL;

        /**
         * Optional fields
         */
        private String layerLocationPrefix;
        /**
         * Starts as an immutable empty set; setAttributes stores a read-only view, so changes made
         * to the caller's set still show through until build() copies it.
         */
        private Set<Box<String, String>> attributes;

        /**
         * ArchiveTimeSeries type to create for the attributes in this external netcdf storage
         */
        private NetcdfStorageTimeSeriesType archiveTimeSeriesType;

        /**
         * Data folder filter used to exclude folders.
         */
        private ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter;
        /**
         * File name filter used to decide which files belong to this storage.
         */
        private ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter;

        /**
         * Pattern used to convert from attribute values to DateTime (e.g. YYYYMMDDHHmm)
         */
        private String forecastTimePattern;

        /**
         * The maximum number of unique values in an attribute
         */
        private int maximumUniqueAttributeValues;

        /**
         * Sets of attributes to always include or exclude
         */
        private final Set<String> alwaysIncludedAttributes;
        /**
         * Both sets start empty and only grow through the add methods; adding the same id twice
         * leaves one entry.
         */
        private final Set<String> alwaysExcludedAttributes;

        /**
         * List of location aliases
         */
        private final ArrayList<LocationAlias> locationAliases;

        /**
         * Null means no attribute has been named for that role.
         */
        private String attributeForModuleInstanceId;
        private String attributeForAreaId;
        private String attributeForSourceId;
        private String attributeForTimeStep;
        private String attributeForTaskRunId;
        private String attributeForWorkflowId;
        private String attributeForQualifiers;
        private String attributeForGridId;
        private String attributeForEnsembleId;

        /**
         * Builds a folder-based storage; id and dataFolder are checked through Arguments.require,
         * and both URL fields are forced to null.
         */
        public ExternalNetcdfStorageBuilder(String id, File dataFolder)
        {
            //Required in builder
            Arguments.require.notNull(id)
                    .notNull(dataFolder);

            this.id = id;
            this.dataFolder = dataFolder;
            this.threddsCatalogueURL = null;
            this.fileServerURL = null;

            //Default values
            layerLocationPrefix = "none";
            attributes = Collections.emptySet();
            // Left null here, but the storage constructor requires it non-null, so
            // setArchiveTimeSeriesType must be called before build() or the build is rejected.
            archiveTimeSeriesType = null;
            // Both filters default to their NONE constants rather than null, so the delegating
            // methods of the storage always have a filter object to call unless a setter replaces
            // it.
            externalNetcdfStorageDataFolderFilter = ExternalNetcdfStorageDataFolderFilter.NONE;
            externalNetcdfStorageFileNameFilter = ExternalNetcdfStorageFileNameFilter.NONE;
            forecastTimePattern = null;
            // Stays -1 unless setMaximumUniqueAttributeValues is called.
            maximumUniqueAttributeValues = -1;
            alwaysIncludedAttributes = new HashSet<>();
            alwaysExcludedAttributes = new HashSet<>();

            attributeForModuleInstanceId = null;
            attributeForAreaId = null;
            attributeForSourceId = null;
            attributeForTimeStep = null;
            attributeForTaskRunId = null;
            attributeForWorkflowId = null;
            attributeForQualifiers = null;
            attributeForGridId = null;
            attributeForEnsembleId = null;

            locationAliases = new ArrayList<>();
        }

        /**
         * Builds a THREDDS-based storage; id, catalogue URL and file server URL are all checked
         * through Arguments.require, and dataFolder is forced to null.
         */
        public ExternalNetcdfStorageBuilder(String id, String threddsCatalogueURL, String fileServerURL)
        {
            //Required in builder
            Arguments.require.notNull(id)
                    .notNull(threddsCatalogueURL)
                    .notNull(fileServerURL);

            this.id = id;
            this.dataFolder = null;
            this.threddsCatalogueURL = threddsCatalogueURL;
            this.fileServerURL = fileServerURL;

            //Default values
            layerLocationPrefix = "none";
            attributes = Collections.emptySet();
            archiveTimeSeriesType = null;
            externalNetcdfStorageDataFolderFilter = ExternalNetcdfStorageDataFolderFilter.NONE;
            externalNetcdfStorageFileNameFilter = ExternalNetcdfStorageFileNameFilter.NONE;
            forecastTimePattern = null;
            maximumUniqueAttributeValues = -1;
            alwaysIncludedAttributes = new HashSet<>();
            alwaysExcludedAttributes = new HashSet<>();

            attributeForModuleInstanceId = null;
            attributeForAreaId = null;
            attributeForSourceId = null;
            attributeForTimeStep = null;
            attributeForTaskRunId = null;
            attributeForWorkflowId = null;
            attributeForQualifiers = null;
            attributeForGridId = null;
            attributeForEnsembleId = null;

            locationAliases = new ArrayList<>();
        }

        /**
         * Each call creates a new storage from the builder's current state; see the storage
         * constructor for what is copied and what is shared.
         */
        public ExternalNetcdfStorage build()
        {
            return new ExternalNetcdfStorage(this);
        }
        /**
         * Appends in call order; neither duplicates nor null are rejected here.
         */
        public ExternalNetcdfStorageBuilder addLocationAlias(LocationAlias locationAlias)
        {
            this.locationAliases.add(locationAlias);
            return this;
        }
        /**
         * Adds to a HashSet, so repeated ids collapse and membership is by exact string equality.
         */
        public ExternalNetcdfStorageBuilder addAlwaysExcludedAttribute(String attributeId)
        {
            this.alwaysExcludedAttributes.add(attributeId);
            return this;
        }
        public ExternalNetcdfStorageBuilder addAlwaysIncludedAttribute(String attributeId)
        {
            this.alwaysIncludedAttributes.add(attributeId);
            return this;
        }
        /**
         * Overwrites any earlier value; passing null returns the field to its unset default.
         */
        public ExternalNetcdfStorageBuilder setAttributeForTimeStep(String timeStepId)
        {
            this.attributeForTimeStep = timeStepId;
            return this;
        }
        public ExternalNetcdfStorageBuilder setAttributeForQualifiers(String qualifiersId)
        {
            this.attributeForQualifiers = qualifiersId;
            return this;
        }
        public ExternalNetcdfStorageBuilder setAttributeForTaskRunId(String taskRunId)
        {
            this.attributeForTaskRunId = taskRunId;
            return this;
        }
        public ExternalNetcdfStorageBuilder setAttributeForWorkflowId(String workflowId)
        {
            this.attributeForWorkflowId = workflowId;
            return this;
        }
        public ExternalNetcdfStorageBuilder setAttributeForGridId(String gridId)
        {
            this.attributeForGridId = gridId;
            return this;
        }
        public ExternalNetcdfStorageBuilder setAttributeForEnsembleId(String ensembleId)
        {
            this.attributeForEnsembleId = ensembleId;
            return this;
        }

        public ExternalNetcdfStorageBuilder setAttributeForAreaId(String attributeForAreaId)
        {
            this.attributeForAreaId = attributeForAreaId;
            return this;
        }

        public ExternalNetcdfStorageBuilder setAttributeForSourceId(String attributeForSourceId)
        {
            this.attributeForSourceId = attributeForSourceId;
            return this;
        }

        public ExternalNetcdfStorageBuilder setAttributeForModuleInstanceId(String attributeForModuleInstanceId)
        {
            this.attributeForModuleInstanceId = attributeForModuleInstanceId;
            return this;
        }

        /**
         * No range check is made, so any int, negative included, is stored as given.
         */
        public ExternalNetcdfStorageBuilder setMaximumUniqueAttributeValues(int maximumUniqueAttributeValues)
        {
            this.maximumUniqueAttributeValues = maximumUniqueAttributeValues;
            return this;
        }

        public ExternalNetcdfStorageBuilder setLayerLocationPrefix(String layerLocationPrefix)
        {
            this.layerLocationPrefix = layerLocationPrefix;
            return this;
        }

        /**
         * Collections.unmodifiableSet throws NullPointerException for a null argument, so an empty
         * set must be passed instead of null.
         */
        public ExternalNetcdfStorageBuilder setAttributes(Set<Box<String, String>> attributes)
        {
            this.attributes = Collections.unmodifiableSet(attributes);
            return this;
        }

        public ExternalNetcdfStorageBuilder setArchiveTimeSeriesType(NetcdfStorageTimeSeriesType archiveTimeSeriesType)
        {
            this.archiveTimeSeriesType = archiveTimeSeriesType;
            return this;
        }

        /**
         * Replaces the NONE default; it decides folder exclusion and folder or catalogue-folder
         * membership for the storage.
         */
        public ExternalNetcdfStorageBuilder setExternalNetcdStorageDataFolderFilter(ExternalNetcdfStorageDataFolderFilter externalNetcdfStorageDataFolderFilter)
        {
            this.externalNetcdfStorageDataFolderFilter = externalNetcdfStorageDataFolderFilter;
            return this;
        }

        /**
         * Replaces the NONE default; it decides file and catalogue-URL membership, separate from
         * the folder filter.
         */
        public ExternalNetcdfStorageBuilder setExternalNetcdStorageFileNameFilter(ExternalNetcdfStorageFileNameFilter externalNetcdfStorageFileNameFilter)
        {
            this.externalNetcdfStorageFileNameFilter = externalNetcdfStorageFileNameFilter;
            return this;
        }

        public ExternalNetcdfStorageBuilder setForecastTimePattern(String forecastTimePattern)
        {
            this.forecastTimePattern = forecastTimePattern;
            return this;
        }
    }

    private static final Logger log = LogManager.getLogger();

    /**
     * Fails through Arguments.require when no archive time series type was set, before any field
     * is assigned. The attribute set is copied into a new HashSet, so later changes to the set
     * given to setAttributes do not reach this storage. The include/exclude sets and the alias
     * list are the builder's own objects, so builder calls made after build() still show up here.
     */
    private ExternalNetcdfStorage(ExternalNetcdfStorageBuilder externalNetcdfStorageBuilder)
    {
        Arguments.require.notNull(externalNetcdfStorageBuilder.archiveTimeSeriesType);

        id = externalNetcdfStorageBuilder.id;
        layerLocationPrefix = externalNetcdfStorageBuilder.layerLocationPrefix;
        dataFolder = externalNetcdfStorageBuilder.dataFolder;
        threddsCatalogueURL = externalNetcdfStorageBuilder.threddsCatalogueURL;
        fileServerURL = externalNetcdfStorageBuilder.fileServerURL;
        attributes = new HashSet<>(externalNetcdfStorageBuilder.attributes);
        archiveTimeSeriesType = externalNetcdfStorageBuilder.archiveTimeSeriesType;

        externalNetcdfStorageDataFolderFilter = externalNetcdfStorageBuilder.externalNetcdfStorageDataFolderFilter;
        externalNetcdfStorageFileNameFilter = externalNetcdfStorageBuilder.externalNetcdfStorageFileNameFilter;
        forecastTimePattern = externalNetcdfStorageBuilder.forecastTimePattern;
        maximumUniqueAttributeValues = externalNetcdfStorageBuilder.maximumUniqueAttributeValues;
        alwaysExcludedAttributes = externalNetcdfStorageBuilder.alwaysExcludedAttributes;
        alwaysIncludedAttributes = externalNetcdfStorageBuilder.alwaysIncludedAttributes;
        attributeForModuleInstanceId = externalNetcdfStorageBuilder.attributeForModuleInstanceId;
        attributeForAreaId = externalNetcdfStorageBuilder.attributeForAreaId;
        attributeForSourceId = externalNetcdfStorageBuilder.attributeForSourceId;
        locationAliases = externalNetcdfStorageBuilder.locationAliases;
        attributeForQualifiers = externalNetcdfStorageBuilder.attributeForQualifiers;
        attributeForTimeStep = externalNetcdfStorageBuilder.attributeForTimeStep;
        attributeForEnsembleId = externalNetcdfStorageBuilder.attributeForEnsembleId;
        attributeForGridId = externalNetcdfStorageBuilder.attributeForGridId;
        attributeForTaskRunId = externalNetcdfStorageBuilder.attributeForTaskRunId;
        attributeForWorkflowId = externalNetcdfStorageBuilder.attributeForWorkflowId;
    }

    public String getAttributeForWorkflowId()
    {
        return attributeForWorkflowId;
    }

    public String getAttributeForTaskRunId()
    {
        return attributeForTaskRunId;
    }

    public String getAttributeForEnsembleId()
    {
        return attributeForEnsembleId;
    }

    public String getAttributeForGridId()
    {
        return attributeForGridId;
    }

    /**
     * Returns a read-only view of the list shared with the builder, so callers can read but not
     * add aliases through it.
     */
    public List<LocationAlias> getLocationAliases()
    {
        return Collections.unmodifiableList(locationAliases);
    }

    public int getMaximumUniqueAttributeValues()
    {
        return maximumUniqueAttributeValues;
    }

    /**
     * Uses this storage's dataFolder as the root for the filter, which is null for a THREDDS-based
     * storage.
     */
    public boolean excludeFolder(File folder)
    {
        return externalNetcdfStorageDataFolderFilter.excludeFolderAndSubFolders(folder, dataFolder);
    }
    /**
     * Passes this storage's threddsCatalogueURL, which is null for a folder-based storage.
     */
    public boolean excludeURL(String url){ return externalNetcdfStorageDataFolderFilter.excludeURL(url, threddsCatalogueURL); }

    /**
     * The dataFolder parameter shadows the field, so the filter is given the caller's folder and
     * not the configured one.
     */
    public boolean folderBelongsToStorage(File file, File dataFolder)
    {
        return externalNetcdfStorageDataFolderFilter.fileBelongsToStorage(file, dataFolder);
    }

    /**
     * As with folderBelongsToStorage, the threddsCatalogueURL parameter shadows the field and the
     * caller's value is what the filter sees.
     */
    public boolean urlFolderBelongsToStorage(String catalogueFolder, String threddsCatalogueURL){ return externalNetcdfStorageDataFolderFilter.urlBelongsToStorage(catalogueFolder, threddsCatalogueURL); }

    /**
     * Goes to the file name filter, unlike folderBelongsToStorage which goes to the data folder
     * filter.
     */
    public boolean fileBelongsToStorage(File file)
    {
        return externalNetcdfStorageFileNameFilter.fileBelongsToStorage(file);
    }

    public boolean urlBelongsToStorage(String catalogueURL) { return externalNetcdfStorageFileNameFilter.urlBelongsToStorage(catalogueURL); }

    public NetcdfStorageTimeSeriesType getArchiveTimeSeriesType()
    {
        return archiveTimeSeriesType;
    }

    public String getLayerLocationPrefix()
    {
        return layerLocationPrefix;
    }

    public String getId()
    {
        return id;
    }

    public File getDataFolder()
    {
        return dataFolder;
    }

    /**
     * Wraps the set copied in the constructor, so callers cannot change it and builder-side
     * changes made after build() do not appear.
     */
    public Set<Box<String, String>> getAttributes()
    {
        return Collections.unmodifiableSet(attributes);
    }

    public String getForecastTimePattern()
    {
        return forecastTimePattern;
    }

    /**
     * Plain HashSet lookup, so an id not added through addAlwaysExcludedAttribute yields false.
     */
    public boolean isAlwaysExcludedAttribute(String id)
    {
        return alwaysExcludedAttributes.contains(id);
    }

    /**
     * Plain HashSet lookup on the set filled by addAlwaysIncludedAttribute; unknown ids give
     * false.
     */
    public boolean isAlwaysIncludedAttribute(String id)
    {
        return alwaysIncludedAttributes.contains(id);
    }

    public String getAttributeForAreaId()
    {
        return attributeForAreaId;
    }

    public String getAttributeForSourceId()
    {
        return attributeForSourceId;
    }

    public String getAttributeForModuleInstanceId()
    {
        return attributeForModuleInstanceId;
    }

    /**
     * Null for a storage built from a data folder.
     */
    public String getThreddsCatalogueURL() { return threddsCatalogueURL; }

    /**
     * Null for a storage built from a data folder; otherwise the full URL as given, path included.
     */
    public String getFileServerURL() { return fileServerURL; }

    public String getFileServerURLWithoutRelativePath()
    {
        String fileServerURLWithoutRelativePath = null;
        try
        {
            URL url = new URL(fileServerURL);
            // URL.getPort() returns -1 when no port is given; use the protocol's default port then
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // The port is always written out, even when it equals the protocol default.
            fileServerURLWithoutRelativePath = url.getProtocol()+"://"+url.getHost()+":"+port;
        }
        catch (MalformedURLException e)
        {
            log.error("An error was thrown when trying to get the file server url");
            log.error(e);
        }
        return fileServerURLWithoutRelativePath;
    }

    /**
     * Null unless setAttributeForTimeStep was called on the builder.
     */
    public String getAttributeForTimeStep() { return attributeForTimeStep; }

    /**
     * Null unless setAttributeForQualifiers was called on the builder.
     */
    public String getAttributeForQualifiers() { return attributeForQualifiers; }
}
