/*
 * Checked exception for external storage failures that carries only a message.
 */
package nl.ixvodex.archiveserver.catalogue.indeces.externalstorage;

public class ExternalStorageException extends Exception
{
    public ExternalStorageException(String message)
    {
        super(message);
    }
}
