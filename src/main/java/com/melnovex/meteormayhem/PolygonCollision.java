package com.melnovex.meteormayhem;

import android.graphics.PointF;

//-------------------------------------------------------------------------------------------------------------------

public final class PolygonCollision
{
  /**
   * Shared scratch state, so CollisionTest must not run on two threads at once.
   */
  private static PointF minmaxA = new PointF();               // use statics so we don't churn the gc


  private static PointF minmaxB = new PointF();               // projection interval of the second object
  private static PointF point = new PointF();

  //-----------------------------------------------------------------------------------------------------------------

  //-----------------------------------------------------------------------------------------------------------------

  public static boolean CollisionTest(ScreenObject objA, ScreenObject objB) {
      // broad phase collision check
      if(!Overlap(objA, objB))
          return false;

        int result= 0;                                // non-zero once two shapes overlap on every axis

        // check all the edges of both shapes as projection axes
        for (int a = 0; a < objA.shapeCount; a++) {
            for (int b = 0; b < objB.shapeCount; b++) {
                int count= objA.count[a] + objB.count[b];
            // Axes 0 to count[a]-1 come from A's edges and the rest from B's. With A having 4
            // points and B 3, e runs 0 to 6, and e = 5 reads B's edge 1 at (startIndex[b] + 1) *
            // 2.
            for (int e = 0; e < count; e++) {
              float vX, vY;
              // get the vector
              if( e < objA.count[a]) {
                int index= (objA.startIndex[a] + e)*2;
                vX = objA.edges[index];
                vY = objA.edges[index+1];
              } else {
                  int index = (objB.startIndex[b] +
                          e - objA.count[a]) * 2;
                  vX = objB.edges[index];
                vY = objB.edges[index+1];
              }
              // normalised perpendicular of the edge vector
              float len= (float)Math.sqrt(vX*vX + vY*vY);
              // The normal is the edge turned a quarter turn: edge (3, 4) has len 5 and gives
              // (-0.8, 0.6). Consecutive points must differ, as a zero-length edge makes len 0 and
              // the normal NaN.
              float normX= -vY / len;
              float normY= vX / len;

              minmaxA.x = 0;
              minmaxA.y = 0;

              minmaxB.x = 0;
              minmaxB.y = 0;

              ProjectPolygon( normX, normY, objA, a, minmaxA);
              ProjectPolygon( normX, normY, objB, b, minmaxB);

              // A distance of zero or more means the projections are apart or just touching on
              // this axis. Setting e to count ends the axis loop for this pair of shapes, so the
              // last axis is reached overlapping only when no axis separates them.
              if(IntervalDistance( minmaxA.x, minmaxA.y, minmaxB.x, minmaxB.y) >= 0) {
                // if not overlapping quit
          e = count;
              } else if (e == count - 1) {
                result |= 0x1;
              }
            }
          }
        }

        // When either object has no shapes the loop body never runs, and false is returned.
        for (int k = 0; k < (objA.shapeCount*objB.shapeCount); k++) {
            if (result != 0) {
                return true;
            }
        }
        return false;
      }

    //-----------------------------------------------------------------------------------------------------------------


    private static float dotProduct(PointF rhs, float vX, float vY)
    {
        return rhs.x * vX + rhs.y * vY;
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static float dotProduct(float vX, float vY, PointF rhs)
    {
        return vX * rhs.x + vY * rhs.y;
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static void ProjectPolygon(float vX, float vY, ScreenObject obj, int shape, PointF minMax)
    {
        // get the points
        obj.getScreenPoint( shape, 0, point);

        minMax.x = dotProduct(vX, vY, point );
        minMax.y = minMax.x;

        // Point 0 is visited again here, which changes nothing since it already set both ends.
        // Values are in screen space because getScreenPoint adds the object's position.
        for(int k= obj.count[shape]-1; k >= 0; --k) {
            obj.getScreenPoint( shape, k, point);
            float dot= dotProduct(point, vX, vY);
            // min never exceeds max, so a dot below the minimum cannot also raise the maximum.
            if( dot < minMax.x)
                minMax.x = dot;
            else if( dot > minMax.y)
                minMax.y = dot;
          }
      }

      //-----------------------------------------------------------------------------------------------------------------

      // Quick bounding box test
      public static boolean Overlap(ScreenObject objA, ScreenObject objB)
      {
        // work out the bounding boxes of the objects, and translate into screen space
          float LeftA = objA.minx + objA.x;
          float RightA = objA.maxx + objA.x;
          float TopA = objA.miny + objA.y;
          float BottomA = objA.maxy + objA.y;

          float LeftB = objB.minx + objB.x;
          float RightB = objB.maxx + objB.x;
          float TopB = objB.miny + objB.y;
          float BottomB = objB.maxy + objB.y;

          // Boxes are the local bounds offset by the position. The tests use strict <, so boxes
          // sharing only an edge do not overlap: A spanning x 0..10 and B spanning 10..20 give 10
          // < 10, false.
          boolean result= true;

          // Only the box whose right side lies further left can be reached by the other box's left
          // side.
          if(RightB > RightA)
            result= LeftB < RightA;
          else
            result = LeftA < RightB;

          // The vertical test runs only when the horizontal ranges overlap.
          if(result) {
              if (BottomB > BottomA)
                  result = TopB < BottomA;
              else
                  result = TopA < BottomB;
          }

          return result;
      }

      //-----------------------------------------------------------------------------------------------------------------

      // calculate the distance between [minA, maxA] and [minB, maxB]
      // returns neg number if intervals overlap otherwise pos number
      private static double IntervalDistance	(double minA, double maxA, double minB, double maxB)
      {
          double result;
        // The earlier-starting interval's max is compared with the other's min. A [0, 2] and B [3,
        // 5] give 3 - 2 = 1, apart; B [1, 4] gives -1, overlapping; B [2, 4] gives 0, touching.
        if(minA < minB)
          result= minB - maxA;
        else
          result = minA - maxB;
        return result;
    }
  //-----------------------------------------------------------------------------------------------------------------
}
//-------------------------------------------------------------------------------------------------------------------
