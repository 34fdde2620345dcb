package co.mellevel.lib.model;

/**
 * Which list a server belongs to: free, VIP, or the festival (EXT) list.
 */
public enum ServerType {
    FREE, VIP, EXT
}
