// Stand-in for the maker's library interface nl.ixvodex.util.text.Translator: gives the replacement of a tag, or null.
package nl.ixvodex.util.text;

public interface Translator {

    String translate(String key);
}
