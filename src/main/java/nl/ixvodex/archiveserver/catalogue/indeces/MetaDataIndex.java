/*
 * Contract for an index that turns one metadata object into catalogue records and reports what was
 * written.
 */
package nl.ixvodex.archiveserver.catalogue.indeces;

import nl.ixvodex.archive.util.metadata.MetaData;
import nl.ixvodex.archiveserver.schedule.tasks.ElasticHarvesterWriteResult;

public interface MetaDataIndex<T extends MetaData> extends MappingProvider {

		ElasticHarvesterWriteResult insertRecord(T metaData) throws Exception;


}
