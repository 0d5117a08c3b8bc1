/*
 * Rebuilds DataTypeInfo.xml in the config folder, listing for each data type the source ids that
 * have catalogue data. update deletes the old file first, then builds the content. For each source
 * in Sources.xml and each metadata type that has an index, it asks the embedded catalogue client
 * whether any document matches that source id. The matches are collected per data type and then
 * marshalled with Castor. Because deletion comes first, a failure when reading sources or writing
 * leaves no DataTypeInfo.xml behind.
 */
package nl.ixvodex.archiveserver.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.ixvodex.archive.config.DataTypeInfo;
import nl.ixvodex.archive.config.DataTypeInfos;
import nl.ixvodex.archive.config.Source;
import nl.ixvodex.archive.config.Sources;
import nl.ixvodex.archive.harvest.util.OpenArchiveMetaDataWrapper;
import nl.ixvodex.archive.util.indeces.Indeces;
import nl.ixvodex.archiveserver.catalogue.server.CatalogueQuery;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.fews.castor.archive.DataTypeInfoComplexType;
import nl.ixvodex.util.Box;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exolab.castor.xml.Marshaller;

/**
 * Generates DataTypeInfo.xml, listing per data type the sources that have data in the catalogue.
 */
public final class DataTypeInfoUpdater
{
	private static final Logger log = LogManager.getLogger();
	private final ArchiveServerConfig archiveServerConfig;
	/**
	 * The catalogue client used to test, for each source and metadata type, whether any matching
	 * document exists.
	 */
	private final EmbeddedClient embeddedClient;

	public DataTypeInfoUpdater( final ArchiveServerConfig archiveServerConfig, EmbeddedClient embeddedClient )
	{
		this.archiveServerConfig = archiveServerConfig;
		this.embeddedClient = embeddedClient;
	}

	public void update()
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "Start generating a new DataTypeInfo.xml" );
		}
		final File file = new File( archiveServerConfig.getConfigFolder(), "DataTypeInfo.xml" );
		if ( file.exists() )
		{
			boolean success = file.delete();
			// The delete is treated as failed only if the file is still there, which allows for it
			// having been removed in the meantime.
			if ( !success && file.exists() )
			{
				log.error( "Can not delete file " + file + " DataTypeInfo.xml cannot be updated" );
				return;
			}
		}
		final DataTypeInfos dataTypeInfos = createDataTypeInfos();
		// NONE signals that Sources.xml could not be read. Nothing is written, and the old file
		// has already been deleted.
		if ( dataTypeInfos == DataTypeInfos.NONE )
		{
			return;
		}
		if ( log.isDebugEnabled() )
		{
			log.debug( "Writing DataTypeInfo.xml" );
		}
		writeDataTypeInfos( dataTypeInfos, file );
		if ( log.isDebugEnabled() )
		{
			log.debug( "Generating DataTypeInfo.xml finished" );
		}
	}

	private DataTypeInfos createDataTypeInfos()
	{
		final File file = new File( archiveServerConfig.getConfigFolder(), "Sources.xml" );
		Source[] sourceList;
		try
		{
			final Sources sources = Sources.createFromFile( file );
			sourceList = sources.toArray();
		}
		catch ( IOException e )
		{
			log.error( "Cannot create Sources using file " + file.getAbsolutePath() + ", dataTypeInfo.xml cannot be created." );
			return DataTypeInfos.NONE;
		}
		final Map<String, DataTypeInfo> map = new LinkedHashMap<>();

		for ( final Source source : sourceList )
		{
			// One query with a sourceId term filter is built per source and reused for every
			// metadata type of that source.
			CatalogueQuery catalogueQuery = new CatalogueQuery();
			catalogueQuery.addTermFilter( "sourceId", source.getSourceId() );
			for ( final OpenArchiveMetaDataWrapper.MetaDataType metaDataType : OpenArchiveMetaDataWrapper.MetaDataType.values() )
			{
				// Metadata types with no index are skipped. For the rest, the index pair's object1
				// is passed as the metadata type and object0 as the index.
				final Box<String, String> index = Indeces.getMetaDataIndex( metaDataType );
				if ( index != null )
				{
					searchAndAddDataTypeInfo( source.getSourceId(), metaDataType.toString(), catalogueQuery, index.getObject1(), index.getObject0(), map );
				}
			}
		}
		// The LinkedHashMap keeps data types in the order they were first found, and that order is
		// carried into the output.
		return new DataTypeInfos( new ArrayList<>( map.values() ) );
	}

	private void searchAndAddDataTypeInfo( final String sourceId, final String dataTypeId, final CatalogueQuery catalogueQuery, final String metadataType,
		final String metadataIndex, final Map<String, DataTypeInfo> map )
	{
		final boolean containsAny = embeddedClient.containsAny( catalogueQuery, metadataType, metadataIndex );
		if ( !containsAny )
		{
			return;
		}
		// The first hit for a data type creates its entry. Later sources are added to the same
		// entry, and putting it back does not change its position in the map.
		DataTypeInfo dataTypeInfo = map.get( dataTypeId );
		if ( dataTypeInfo == null )
		{
			dataTypeInfo = new DataTypeInfo( dataTypeId );
		}
		dataTypeInfo.addSourceId( sourceId );
		map.put( dataTypeId, dataTypeInfo );
	}

	/**
	 * Any exception while marshalling or writing is logged and not rethrown, so update still
	 * finishes. A partly written file may remain.
	 */
	private static void writeDataTypeInfos( final DataTypeInfos dataTypeInfos, final File file )
	{
		final DataTypeInfoComplexType dataTypeInfoComplexType = dataTypeInfos.getCastorObject();
		try (final FileWriter writer = new FileWriter( file ))
		{
			marshall( writer, dataTypeInfoComplexType );
		}
		catch ( final Exception e )
		{
			log.error( "Cannot write " + file.getAbsolutePath() + ". Info about available sources per data type is not generated." );
		}
	}

	private static void marshall( final FileWriter writer, final DataTypeInfoComplexType complexType ) throws Exception
	{
		try (final AutoCloseableXMLStreamWriter streamWriter = XmlUtils.createStreamWriter( writer, "dataTypeInfo" ))
		{
			final Marshaller marshaller = new Marshaller( XmlUtils.asContentHandler( streamWriter ) );
			// Validation is off, so the content is written without being checked against the
			// schema that the root element declares.
			marshaller.setValidation( false );
			marshaller.setRootElement( "dataTypeInfo" );
			marshaller.setSchemaLocation( "http://www.ixvodex.nl/fews/archive " + " http://fews.ixvodex.nl/schemas//version1.0/archive-schemas/dataTypeInfo.xsd" );
			marshaller.marshal( complexType );
		}
	}
}
