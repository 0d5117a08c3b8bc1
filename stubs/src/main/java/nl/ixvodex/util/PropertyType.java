// Stand-in for the maker's library class nl.ixvodex.util.PropertyType: the type of a Properties entry.
package nl.ixvodex.util;

public enum PropertyType {
    STRING, INT, BOOLEAN, FLOAT, DOUBLE, DATE_TIME
}
