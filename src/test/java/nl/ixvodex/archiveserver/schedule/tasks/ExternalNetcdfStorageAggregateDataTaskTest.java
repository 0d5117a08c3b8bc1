package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageAttributeRecord;
import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageForecastAggregatedMetaDataRecord;
import nl.ixvodex.archiveserver.ElasticsearchRule;
import nl.ixvodex.archiveserver.catalogue.indeces.NetcdfStorageAttributesIndex;
import nl.ixvodex.archiveserver.catalogue.indeces.externalstorage.NetcdfStorageForecastAggregatedDataIndex;
import nl.ixvodex.archiveserver.config.ExternalNetcdfStorages;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static nl.ixvodex.archiveserver.schedule.tasks.ExternalNetcdfStorageHarvesterTaskTest.client;
import static nl.ixvodex.archiveserver.schedule.tasks.ExternalNetcdfStorageHarvesterTaskTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The aggregate task on the records of a harvested folder storage; Elasticsearch as in ExternalNetcdfStorageHarvesterTaskTest. */
public class ExternalNetcdfStorageAggregateDataTaskTest {

    @ClassRule
    public static final ElasticsearchRule ELASTICSEARCH = new ElasticsearchRule();

    @BeforeClass
    public static void createClient() {
        ExternalNetcdfStorageHarvesterTaskTest.createClient();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void attributeWithMoreUniqueValuesThanAllowedLeftOutUnlessAlwaysIncluded() throws Exception {
        ExternalNetcdfStorageHarvesterTaskTest.emptyCatalogue();
        File data = temp.newFolder("data");
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(data, "a.nc"), Map.of("model_name", "m1", "run", "r1", "institution", "i"), Map.of(), "Q");
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(data, "b.nc"), Map.of("model_name", "m2", "run", "r2", "institution", "i"), Map.of(), "Q");
        ExternalNetcdfStorages storages = ExternalNetcdfStorageHarvesterTaskTest.storages(temp.newFolder(),
                ExternalNetcdfStorageHarvesterTaskTest.folderStorage("folder", data, 1));
        assertTrue(ExternalNetcdfStorageHarvesterTaskTest.harvesterTask(storages).runTask());

        ExternalNetcdfStorageAggregateDataTask task = new ExternalNetcdfStorageAggregateDataTask(new NetcdfStorageForecastAggregatedDataIndex(client),
                new NetcdfStorageAttributesIndex(client), client, storages);
        assertTrue(task.runTask());

        assertEquals(Set.of("folder institution [i]", "folder model [m1, m2]", "folder run [r1, r2]"), ids(NetcdfStorageAttributesIndex.INDEX, NetcdfStorageAttributeRecord.class,
                r -> r.getExternalStorageId() + " " + r.getKey() + " " + new java.util.TreeSet<>(r.getValues())));
        assertEquals(Set.of("A Q institution=i run=r1 run=r2", "B Q institution=i run=r1 run=r2"), ids(NetcdfStorageForecastAggregatedDataIndex.INDEX,
                NetcdfStorageForecastAggregatedMetaDataRecord.class, r -> r.getLocationId() + " " + r.getParameterId() + " "
                        + r.getAttributes().stream().map(a -> a.getKey() + "=" + a.getValue()).sorted().collect(Collectors.joining(" "))));
    }

    @Test
    public void secondRunOnChangedStoragesKeepsNoValuesOrExclusionsOfTheFirst() throws Exception {
        ExternalNetcdfStorageHarvesterTaskTest.emptyCatalogue();
        File data = temp.newFolder("data");
        File second = temp.newFolder("second");
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(data, "a.nc"), Map.of("model_name", "m1", "run", "r1"), Map.of(), "Q");
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(data, "b.nc"), Map.of("model_name", "m2", "run", "r2"), Map.of(), "Q");
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(second, "c.nc"), Map.of("run", "r1"), Map.of(), "H");
        ExternalNetcdfStorages storages = ExternalNetcdfStorageHarvesterTaskTest.storages(temp.newFolder(),
                ExternalNetcdfStorageHarvesterTaskTest.folderStorage("folder", data, 1) + ExternalNetcdfStorageHarvesterTaskTest.folderStorage("second", second, 10));
        ExternalNetcdfStorageHarvesterTask harvester = ExternalNetcdfStorageHarvesterTaskTest.harvesterTask(storages);
        ExternalNetcdfStorageAggregateDataTask task = new ExternalNetcdfStorageAggregateDataTask(new NetcdfStorageForecastAggregatedDataIndex(client),
                new NetcdfStorageAttributesIndex(client), client, storages);
        assertTrue(harvester.runTask());
        assertTrue(task.runTask());

        assertTrue(new File(data, "b.nc").delete());
        ExternalNetcdfStorageHarvesterTaskTest.writeNetcdf(new File(second, "c.nc"), Map.of("run", "r3", "institution", "i"), Map.of(), "H");
        assertTrue(harvester.runTask());
        assertTrue(task.runTask());

        assertEquals(Set.of("folder model [m1]", "folder run [r1]", "second institution [i]", "second run [r3]"), ids(NetcdfStorageAttributesIndex.INDEX,
                NetcdfStorageAttributeRecord.class, r -> r.getExternalStorageId() + " " + r.getKey() + " " + new java.util.TreeSet<>(r.getValues())));
        assertEquals(Set.of("A Q model=m1 run=r1", "B Q model=m1 run=r1", "A H institution=i run=r3", "B H institution=i run=r3"), ids(NetcdfStorageForecastAggregatedDataIndex.INDEX,
                NetcdfStorageForecastAggregatedMetaDataRecord.class, r -> r.getLocationId() + " " + r.getParameterId() + " "
                        + r.getAttributes().stream().map(a -> a.getKey() + "=" + a.getValue()).sorted().collect(Collectors.joining(" "))));
    }
}
