package ch.glue.fagime.map;

/**
 * Abstract base class for map objects.
 */
public abstract class MapObject {
}
