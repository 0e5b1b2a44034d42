/*
 * Represents a latitude/longitude box by its north-west and south-east corners, each a MapLocation
 * held in integer microdegrees. The constructors that take points or a region pass them through
 * getRectangle, which sorts them into those two corners. Later code can then read m_nw as the
 * north and west edges and m_se as the south and east edges. The geometry methods build on the
 * inclusive point test contains(MapLocation), comparing corners and edges. They return new
 * MapRectangle objects, or null from intersect when the boxes are disjoint, and never modify this
 * one. write and read store the corners NW first, then SE.
 */
package ca.syberia.geographic;

import ca.syberia.range.IntRange;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;

public class MapRectangle implements MapRegion
  {
   /**
    * FULL is exactly twice HALF, so in getCenter adding FULL before halving and subtracting HALF
    * afterwards cancel out. Their only effect there is on how the integer division rounds.
    */
   static private final int FULL_CIRCLE_MILLISECONDS   = 1296000000;
   static private final int HALF_CIRCLE_MILLISECONDS   =  648000000;

   /**
    * Holds the northern latitude and the western longitude. getRectangle sets this ordering for
    * each constructor except the DataInput one, which stores the corners as read.
    */
   private MapLocation m_nw;   // North-West corner
   private MapLocation m_se;   // South-East corner

   public MapRectangle()
     {
      m_nw = new MapLocation();
      m_se = new MapLocation();
     }

   /**
    * The two points may come in any order, and either may be null. getRectangle decides which
    * coordinates form the north-west corner and which form the south-east corner.
    */
   public MapRectangle(MapLocation loc1,MapLocation loc2)
     {
      MapLocation[] rect = getRectangle(loc1,loc2);
      m_nw = rect[0];
      m_se = rect[1];
     }

   /**
    * Builds a zero-size rectangle through getRectangle. A null loc gives two default corners.
    */
   public MapRectangle(MapLocation loc)
     {
      this(loc,loc);
     }

   /**
    * A null region gives two default corners. Otherwise the region's edges are copied into fresh
    * locations and re-sorted, so the new rectangle shares no corner objects with region.
    */
   public MapRectangle(MapRegionIF region)
     {
      this(
           (region == null?new MapLocation():new MapLocation(region.getNorthMicrodegrees(),region.getWestMicrodegrees())),
           (region == null?new MapLocation():new MapLocation(region.getSouthMicrodegrees(),region.getEastMicrodegrees()))
          );
     }

   /**
    * Reads NW and then SE, the order write uses, and does not re-sort them. With a null stream
    * both corners stay null. An IOException is rethrown unchecked, so the constructor needs no
    * throws clause.
    */
   public MapRectangle(DataInput stream)
     {
      if (stream != null)
        {
         try 
           {
            m_nw = MapLocation.read(stream);
            m_se = MapLocation.read(stream);
           } 
         catch (IOException iox)
           {
            throw new RuntimeException(iox);
           }
        }
     }

   /**
    * Returns {northWest, southEast} as newly built objects, never loc1 or loc2 themselves. The
    * null cases are checked first because the later loc1.equals call and the comparisons need loc1
    * to be non-null.
    */
   private MapLocation[] getRectangle(MapLocation loc1,MapLocation loc2)
     {
      if ((loc1 == null && loc2 == null) ||
          (loc1 != null && loc2 != null && loc1.isNullLocation() && loc2.isNullLocation())
         )
        {
         return new MapLocation[]{new MapLocation(),new MapLocation()};
        }

      if (loc1 == null && loc2 != null)
        {
         return new MapLocation[]{
                                  new MapLocation(loc2.getLatitudeMicrodegrees(),loc2.getLongitudeMicrodegrees()),
                                  new MapLocation(loc2.getLatitudeMicrodegrees(),loc2.getLongitudeMicrodegrees())
                                 };
        }

      // By this point loc1 cannot be null, because both earlier branches returned whenever it was.
      // So loc1.equals cannot throw NullPointerException.
      if (loc1 != null && loc2 == null ||
          loc1.equals(loc2)
         )
        {
         return new MapLocation[]{
                                  new MapLocation(loc1.getLatitudeMicrodegrees(),loc1.getLongitudeMicrodegrees()),
                                  new MapLocation(loc1.getLatitudeMicrodegrees(),loc1.getLongitudeMicrodegrees())
                                 };
        }

      // Latitude and longitude are sorted independently, so the inputs may be opposite NE/SW
      // points. Example: loc1 (0,10) and loc2 (10,0), with loc2 north of loc1 and loc1 east of
      // loc2. This gives north 10, south 0, east 10 and west 0, so NW is (10,0) and SE is (0,10),
      // and neither corner is an input point.
      int north  = 0;
      int south  = 0;
      int east   = 0;
      int west   = 0;

      if (loc1.isNorthOf(loc2))
        {
         north = loc1.getLatitudeMicrodegrees();
         south = loc2.getLatitudeMicrodegrees();
        }
      else
        { 
         north = loc2.getLatitudeMicrodegrees();
         south = loc1.getLatitudeMicrodegrees();
        }

      if (loc1.isEastOf(loc2))
        {
         east  = loc1.getLongitudeMicrodegrees();
         west  = loc2.getLongitudeMicrodegrees();
        }
      else
        {
         east  = loc2.getLongitudeMicrodegrees();
         west  = loc1.getLongitudeMicrodegrees();
        }

      return new MapLocation[]{new MapLocation(north,west),new MapLocation(south,east)};
     }

   /**
    * Counts as null only when both corners are null locations. A rectangle with just one null
    * corner does not.
    */
   public boolean isNullRegion()
     {
      return m_nw.isNullLocation() && m_se.isNullLocation();
     }

   public double getNorthDegrees()
     {
      return m_nw.getLatitudeDegrees();
     }

   public int getNorthMicrodegrees()
     {
      return m_nw.getLatitudeMicrodegrees();
     }

   public double getSouthDegrees()
     {
      return m_se.getLatitudeDegrees();
     }

   public int getSouthMicrodegrees()
     {
      return m_se.getLatitudeMicrodegrees();
     }

   public double getEastDegrees()
     {
      return m_se.getLongitudeDegrees();
     }

   public int getEastMicrodegrees()
     {
      return m_se.getLongitudeMicrodegrees();
     }

   public double getWestDegrees()
     {
      return m_nw.getLongitudeDegrees();
     }

   public int getWestMicrodegrees()
     {
      return m_nw.getLongitudeMicrodegrees();
     }

   /**
    * Returns the stored corner object itself, whereas getNorthEast and getSouthWest build new
    * MapLocation objects from mixed coordinates.
    */
   public MapLocation getNorthWest()
     {
      return m_nw;
     }

   public MapLocation getSouthEast()
     {
      return m_se;
     }

   public MapLocation getNorthEast()
     {
      return new MapLocation(m_nw.getLatitudeMicrodegrees(),m_se.getLongitudeMicrodegrees());
     }

   public MapLocation getSouthWest()
     {
      return new MapLocation(m_se.getLatitudeMicrodegrees(),m_nw.getLongitudeMicrodegrees());
     }

   public MapLocation getCenter()
     {
      // Applies the offset so that the integer division works on a non-negative sum and rounds
      // down rather than toward zero. Example: with latitudes -1 and -2, plain (-3)/2 gives -1.
      // Here (1295999997)/2 - 648000000 gives -2.
      return new MapLocation((m_nw.getLatitudeMicrodegrees()  + m_se.getLatitudeMicrodegrees() + FULL_CIRCLE_MILLISECONDS)/2 - HALF_CIRCLE_MILLISECONDS,
                             (m_nw.getLongitudeMicrodegrees() + m_se.getLongitudeMicrodegrees() + FULL_CIRCLE_MILLISECONDS)/2 - HALF_CIRCLE_MILLISECONDS);
     }

   /**
    * Passes north first, then south. Likewise getLongitudeRange passes west first, then east.
    */
   public IntRange getLatitudeRange()
     {
      return new IntRange(m_nw.getLatitudeMicrodegrees(),m_se.getLatitudeMicrodegrees());
     }

   public IntRange getLongitudeRange()
     {
      return new IntRange(m_nw.getLongitudeMicrodegrees(),m_se.getLongitudeMicrodegrees());
     }

   public boolean intersects(MapRegionIF region)
     {
      if (region == null || region.isNullRegion() || this.isNullRegion())
        {
         return false;
        }

      // The span-overlap clause covers crossing boxes in which neither contains a corner of the
      // other. Example: this [(10,0)(0,10)] and rect [(20,4)(-5,6)] have no corner inside each
      // other. Yet 10>=-5, 20>=0, 10>=4 and 6>=0 all hold, so the result is true.
      if (region instanceof MapRectangle)
        {
         MapRectangle rect = (MapRectangle)region;
         // this rectangle and the rect rectangle intersect if:
         //  1. They have the same location
         //  2. I contain one of its corners
         //  3. The rect contains one of my corners
         //  4. Their latitude spans and longitude spans both overlap
         return this.equals(rect) ||
                
                this.contains(rect.getNorthEast()) ||
                this.contains(rect.getNorthWest()) || 
                this.contains(rect.getSouthEast()) || 
                this.contains(rect.getSouthWest()) ||

                rect.contains(this.getNorthEast()) ||
                rect.contains(this.getNorthWest()) || 
                rect.contains(this.getSouthEast()) || 
                rect.contains(this.getSouthWest()) ||

                (this.getNorthMicrodegrees() >= rect.getSouthMicrodegrees() && rect.getNorthMicrodegrees() >= this.getSouthMicrodegrees() &&
                 this.getEastMicrodegrees()  >= rect.getWestMicrodegrees()  && rect.getEastMicrodegrees()  >= this.getWestMicrodegrees());
        }
      // Any region that is not a MapRectangle is reported as not intersecting.
      return false;
     }

   public boolean contains(MapRegionIF region)
     {
      if (region == null || region.isNullRegion() || this.isNullRegion())
        {
         return false;
        }

      // region must be a MapRectangle. Any other non-null, non-null-region implementation makes
      // this cast throw ClassCastException.
      MapRectangle rect = (MapRectangle)region;

      // Equal rectangles return true at once. Otherwise all four corners of rect must pass the
      // inclusive point test, so a rectangle sharing an edge with this one still counts as
      // contained.
      return this.equals(region) ||
             this.contains(rect.getNorthEast()) && 
             this.contains(rect.getNorthWest()) && 
             this.contains(rect.getSouthEast()) && 
             this.contains(rect.getSouthWest())
            ;
     }

   public boolean contains(MapLocation loc)
     {
      if (loc == null || loc.isNullLocation() || this.isNullRegion())
        {
         return false;
        }

      // Both sides of each comparison get the same offset, so the result matches the inclusive
      // test north >= lat >= south and east >= lon >= west. Points on an edge count as inside.
      int lat  = loc.getLatitudeMicrodegrees()  + HALF_CIRCLE_MILLISECONDS;
      int lon  = loc.getLongitudeMicrodegrees() + HALF_CIRCLE_MILLISECONDS;

      boolean result = (this.getNorthMicrodegrees() + HALF_CIRCLE_MILLISECONDS >= lat && lat >= this.getSouthMicrodegrees() + HALF_CIRCLE_MILLISECONDS) &&
                        (this.getEastMicrodegrees() + HALF_CIRCLE_MILLISECONDS >= lon && lon >= this.getWestMicrodegrees() + HALF_CIRCLE_MILLISECONDS);

      return result;
     }

   public boolean isCloseTo(MapLocation loc,long threshold)
     {
      if (loc == null || loc.isNullLocation() || this.isNullRegion())
        {
         return false;
        }

      if (loc.isNullLocation() && !this.isNullRegion())
        {
         return false;
        }

      if (loc.isNullLocation() && this.isNullRegion())
        {
         return true;
        }

      // A point inside the box is close whatever the threshold. Otherwise closeness is measured to
      // the center, not to the nearest edge, and the distance must be strictly below threshold.
      if (this.contains(loc))
        {
         return true;
        }
      if (loc.distanceToAsMicrodegrees(this.getCenter()) < threshold)
        {
         return true;
        }
      return false;
     }

   public boolean isCloseTo(MapRegionIF region,long threshold)
     {
      if (region == null || region.isNullRegion() || this.isNullRegion())
        {
         return false;
        }

      if (region.isNullRegion() && !this.isNullRegion())
        {
         return false;
        }

      if (region.isNullRegion() && this.isNullRegion())
        {
         return true;
        }

      // Overlapping or contained regions are close regardless of threshold. Otherwise the test is
      // the center-to-center distance, strictly below threshold.
      if (this.contains(region) || this.intersects(region))
        {
         return true;
        }

      if (this.getCenter().distanceToAsMicrodegrees(region.getCenter()) < threshold)
        {
         return true;
        }
      return false;
     }

   public MapRegionIF union(MapRegionIF region)
     {
      // Each branch returns a new MapRectangle, never this object or region itself. A null
      // argument gives a copy of this, and a null this gives a copy of region.
      if (region == null || region.isNullRegion())
        {
         return new MapRectangle(this);
        }
      if (this.isNullRegion())
        {
         return new MapRectangle(region);
        }

      // The same MapRectangle cast requirement applies as in contains(MapRegionIF).
      MapRectangle rect = (MapRectangle)region;

      if (this.contains(rect))
        {
         return new MapRectangle(this);
        }
      if (rect.contains(this))
        {
         return new MapRectangle(rect);
        }

      // Starts from this box's edges and takes rect's edge wherever rect reaches further out.
      // Example: this [(10,0)(0,10)] and rect [(5,5)(-5,15)] give north 10, west 0, south -5 and
      // east 15, so the result is [(10,0)(-5,15)].
      int north  = this.getNorthMicrodegrees();
      int south  = this.getSouthMicrodegrees();
      int east   = this.getEastMicrodegrees();
      int west   = this.getWestMicrodegrees();

      if (rect.getNorthWest().isNorthOf(this.getNorthWest()))
        {
         north  = rect.getNorthMicrodegrees();
        }
      if (rect.getSouthEast().isSouthOf(this.getSouthEast()))
        {
         south  = rect.getSouthMicrodegrees();
        }
      if (rect.getSouthEast().isEastOf(this.getSouthEast()))
        {
         east  = rect.getEastMicrodegrees();
        }
      if (rect.getNorthWest().isWestOf(this.getNorthWest()))
        {
         west  = rect.getWestMicrodegrees();
        }

      return new MapRectangle(new MapLocation(north,west),new MapLocation(south,east));
     }

   public MapRegionIF intersect(MapRegionIF region)
     {
      // A null or null-region argument yields a copy of this, and a null this yields a copy of
      // region. Only disjoint rectangles produce null.
      if (region == null || region.isNullRegion())
        {
         return new MapRectangle(this);
        }
      if (this.isNullRegion())
        {
         return new MapRectangle(region);
        }

      MapRectangle rect = (MapRectangle)region;

      if (!this.intersects(rect))
        {
         return null;
        }

      if (this.contains(rect))
        {
         return new MapRectangle(rect);
        }

      if (rect.contains(this))
        {
         return new MapRectangle(this);
        }

      // Starts from rect's edges and takes this box's edge wherever rect reaches further out.
      // Example: this [(10,0)(0,10)] and rect [(5,5)(-5,15)] keep north 5 and west 5, and replace
      // south with 0 and east with 10, giving [(5,5)(0,10)].
      int north  = rect.getNorthMicrodegrees();
      int south  = rect.getSouthMicrodegrees();
      int east   = rect.getEastMicrodegrees();
      int west   = rect.getWestMicrodegrees();

      if (rect.getNorthWest().isNorthOf(this.getNorthWest()))
        {
         north  = this.getNorthMicrodegrees();
        }
      if (rect.getSouthEast().isSouthOf(this.getSouthEast()))
        {
         south  = this.getSouthMicrodegrees();
        }
      if (rect.getSouthEast().isEastOf(this.getSouthEast()))
        {
         east  = this.getEastMicrodegrees();
        }
      if (rect.getNorthWest().isWestOf(this.getNorthWest()))
        {
         west  = this.getWestMicrodegrees();
        }

      return new MapRectangle(new MapLocation(north,west),new MapLocation(south,east));
     }

   public MapRegionIF extend(MapLocation loc)
     {
      if (loc == null || loc.isNullLocation())
        {
         return new MapRectangle(this);
        }
      if (this.isNullRegion())
        {
         return new MapRectangle(loc);
        }

      if (this.contains(loc))
        {
         return new MapRectangle(this);
        }

      // Moves only the edges that loc lies beyond. Example: [(10,0)(0,10)] extended by (20,-5)
      // becomes [(20,-5)(0,10)].
      int north  = this.getNorthMicrodegrees();
      int south  = this.getSouthMicrodegrees();
      int east   = this.getEastMicrodegrees();
      int west   = this.getWestMicrodegrees();

      if (loc.isNorthOf(this.getNorthWest()))
        {
         north  = loc.getLatitudeMicrodegrees();
        }
      if (loc.isSouthOf(this.getSouthEast()))
        {
         south  = loc.getLatitudeMicrodegrees();
        }
      if (loc.isWestOf(this.getNorthWest()))
        {
         west = loc.getLongitudeMicrodegrees();
        }
      if (loc.isEastOf(this.getSouthEast()))
        {
         east = loc.getLongitudeMicrodegrees();
        }

      return new MapRectangle(new MapLocation(north,west),new MapLocation(south,east));
     }

   /**
    * Equality requires both stored corners to match by MapLocation.equals. Any object that is not
    * a MapRectangle, including another MapRegionIF implementation, is unequal.
    */
   public boolean equals(Object o)
     {
      if (o == null)
        {
         return false;
        }
      if (!(o instanceof MapRectangle))
        {
         return false;
        }
      MapRectangle rect = (MapRectangle)o;

      if (!rect.getNorthWest().equals(this.getNorthWest()))
        {
         return false;
        }
      if (!rect.getSouthEast().equals(this.getSouthEast()))
        {
         return false;
        }
      return true;
     }

   public String toString()
     {
      // Prints raw microdegrees as [(north,west) (south,east)], for example [(10,0) (0,10)].
      return new StringBuffer()
                    .append("[(")
                    .append(this.getNorthMicrodegrees())
                    .append(",")
                    .append(this.getWestMicrodegrees())
                    .append(") (")
                    .append(this.getSouthMicrodegrees())
                    .append(",")
                    .append(this.getEastMicrodegrees())
                    .append(")]")
                    .toString();
     }

   /**
    * Two decimals per edge, with the hemisphere taken from the sign, so 0 shows as N or E.
    * Example: north -45.5 prints as 45.50&deg;S.
    */
   public String toHTMLString()
     {
      DecimalFormat decFormat = new DecimalFormat("#0.00");
      return new StringBuffer()
                    .append("Latitude:")
                    .append(decFormat.format(Math.abs(this.getNorthDegrees())))
                    .append(this.getNorthDegrees()<0.0?"&deg;S":"&deg;N")
                    .append(" to ")
                    .append(decFormat.format(Math.abs(this.getSouthDegrees())))
                    .append(this.getSouthDegrees()<0.0?"&deg;S":"&deg;N")
                    .append("<BR>Longitude:")
                    .append(decFormat.format(Math.abs(this.getWestDegrees())))
                    .append(this.getWestDegrees()<0.0?"&deg;W":"&deg;E")
                    .append(" to ")
                    .append(decFormat.format(Math.abs(this.getEastDegrees())))
                    .append(this.getEastDegrees()<0.0?"&deg;W":"&deg;E")
                    .toString();
     }

   /**
    * Writes NW first, then SE. read and the DataInput constructor expect this order.
    */
   public void write(DataOutput stream) throws IOException
     {
      m_nw.write(stream);
      m_se.write(stream);
     }

  /**
   * Unlike the DataInput constructor, this sends the corners through getRectangle, so swapped
   * corners in the stream are re-sorted. An IOException propagates here instead of being wrapped.
   */
  public static MapRegionIF read(DataInput stream) throws IOException
    {
     MapLocation nw = MapLocation.read(stream);
     MapLocation se = MapLocation.read(stream);

     return new MapRectangle(nw,se);
    }

  }
