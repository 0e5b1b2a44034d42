package ca.syberia.geographic;

/**
 * A geographic region with its north-west and south-east corners.
 */
public interface MapRegion extends MapRegionIF
{
    public MapLocation getNorthWest();

    public MapLocation getSouthEast();
}
