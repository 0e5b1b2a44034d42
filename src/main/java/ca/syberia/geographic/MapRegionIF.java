/*
 * Declares the operations of a map region: edges in degrees and microdegrees, the center and edge
 * ranges, point and region tests, and operations that return new regions. Reading is left to
 * implementations, such as MapRectangle's static read.
 */
package ca.syberia.geographic;

import ca.syberia.range.IntRange;

import java.io.DataOutput;
import java.io.IOException;

public interface MapRegionIF
  {
   public double getNorthDegrees();
   public int getNorthMicrodegrees();
   public double getSouthDegrees();
   public int getSouthMicrodegrees();
   public double getEastDegrees();
   public int getEastMicrodegrees();
   public double getWestDegrees();
   public int getWestMicrodegrees();

   public boolean isNullRegion();
   public MapLocation getCenter();
   public IntRange getLatitudeRange();
   public IntRange getLongitudeRange();

   public boolean intersects(MapRegionIF region);
   public boolean contains(MapRegionIF region);
   public boolean contains(MapLocation loc);

   public boolean isCloseTo(MapLocation loc,long threshold);
   public boolean isCloseTo(MapRegionIF region,long threshold);
   public MapRegionIF union(MapRegionIF region);
   public MapRegionIF intersect(MapRegionIF region);
   public MapRegionIF extend(MapLocation loc);

   public boolean equals(Object o);
   public String toString();
   /**
    * Binary output only. The matching input is a static factory on the implementing class, not a
    * method of this interface.
    */
   public void write(DataOutput stream) throws IOException;
  }
