/*
 * Base for every drawable, movable shape in the game. It stores one or more polygons as
 * interleaved x,y points relative to the object's position (x, y). It also keeps per-shape edge
 * vectors, a local bounding box and direct native-order buffers that OpenGL ES 1.x draws from.
 * Setup order matters: set shapeType, call createShapes, then createPoints, then addPoint for
 * every vertex with the last point of the last shape written last, then buildEdges. Rotation
 * changes the stored points themselves and rebuilds the edges, and PolygonCollision reads those
 * edges, the bounds and getScreenPoint. Screen bounds and wobble are static, so all objects share
 * them.
 */
package com.melnovex.meteormayhem;

import android.graphics.PointF;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

//-------------------------------------------------------------------------------------------------------------------
public abstract class ScreenObject {
    public enum SHAPE_TYPE_ENUM  {
        WIREFRAME,
        SOLID,
        TEXTURED };

    protected enum rotationEnum { NONE, CLOCKWISE, ANTICLOCKWISE };

  public SHAPE_TYPE_ENUM	shapeType= SHAPE_TYPE_ENUM.WIREFRAME;

  /**
   * All vertices of all shapes, as x0,y0,x1,y1,... relative to (x, y); shape s begins at float
   * index startIndex[s]*2.
   */
  public float[] points;

  public int shapeCount;
  /**
   * Parallel to points: entry p of a shape holds point p+1 minus point p, and the last point wraps
   * back to the first.
   */
  public float[] edges;
  public int[] count;
  public int[] startIndex;
  protected int vertexCount;
  protected int triangleCount;

  protected float	angle= 0.0f;
  protected float cosDirection= 1.0f;
  protected float sinDirection= 0.0f;

  protected rotationEnum rotationDir= rotationEnum.NONE;
  protected boolean rotating= false;         // render a rotating object?

  protected float dx= 0.0f;		// velocity
  protected float dy= 0.0f;

  public float x;
  public float y;

  /**
   * Local bounding box, measured relative to (x, y) and not to the screen; Overlap adds x and y to
   * it.
   */
  public float minx;
  public float maxx;
  public float miny;
  public float maxy;
  public boolean active;
  protected boolean screenwrap= true;

  public ScreenObject offscreenObj;
  public boolean offScreen;


  protected boolean drift= false;       // skip the screen edge handling?

    public boolean concaveWithCentralOrigin= false;

    protected FloatBuffer		vertexBuffer= null;
    protected ShortBuffer      elementIndexBuffer= null;
    protected FloatBuffer      colourBuffer= null;
    protected FloatBuffer      textureCoordBuffer= null;

    public Colour[]	    colours;


  /**
   * Shared by every object: while wobble is set, draw shifts each shape by (wobbleX, wobbleY)
   * after its rotation.
   */
  static boolean wobble;
  static float wobbleX;    // for movement
  static float wobbleY;

    /**
     * These default to 0 until setScreenBounds is called, and process compares positions against
     * them.
     */
    static float screenMinX;
    static float screenMaxX;
    static float screenMinY;
    static float screenMaxY;

    //-----------------------------------------------------------------------------------------------------------------

  public ScreenObject(float x, float y) {
    this.x = x;
    this.y = y;

    this.screenwrap = true;
    this.active = true;
  }

  public ScreenObject(float x, float y, float dx, float dy) {
    this(x, y);

    this.dx = dx;
    this.dy = dy;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public void setPosAndVel( float x, float y, float dx, float dy) {
    this.x = x;
    this.y = y;

    this.dx = dx;
    this.dy = dy;
  }

  //-----------------------------------------------------------------------------------------------------------------

  public void createShapes(int count) {
    // Must run before createPoints, which fills count and startIndex; every shape starts with a
    // white colour.
    shapeCount = count;

    this.count= new int[shapeCount];
    this.startIndex = new int[shapeCount];

    colours= new Colour[shapeCount];
    for(int i= 0; i < shapeCount; i++)
      colours[i]= new Colour( 1.0f, 1.0f, 1.0f);
  }

  //-----------------------------------------------------------------------------------------------------------------

  // allocate the point, edge and GL buffers for the given number of points per shape
  public void createPoints(int[] counts) {
    // Too few counts leaves the object with no points and no buffers, and only an error is logged.
    if ( counts.length < shapeCount) {
      Log.e("MeteorMayhem", "Shape counts do not match!");
      return;
    }

    // Shapes are laid out back to back; for counts {4, 3}, startIndex becomes {0, 4}, vertexCount
    // 7 and points holds 14 floats.
    for (int f = 0; f < shapeCount; f++) {
      this.startIndex[f]= vertexCount;
      this.count[f]= counts[f];
      vertexCount+= this.count[f];
    }

    points = new float[vertexCount*2];
    edges = new float[points.length];

    // initialize vertex byte buffer for shape coordinates
    ByteBuffer vbb = ByteBuffer.allocateDirect( points.length*4 );
    // use the device hardware's native byte order
    vbb.order(ByteOrder.nativeOrder());
    // create a floating point buffer from the ByteBuffer
    vertexBuffer= vbb.asFloatBuffer();

    // shapeType has to be set before this call, because it decides which buffers are allocated.
    if (shapeType== SHAPE_TYPE_ENUM.SOLID ||
          shapeType== SHAPE_TYPE_ENUM.TEXTURED) {
      // A fan from the first point gives count-2 triangles per shape; when the first point is a
      // central origin, the fan closes all the way round, giving count-1.
      if(concaveWithCentralOrigin)
          triangleCount = vertexCount - shapeCount;
      else
          triangleCount= vertexCount - 2*shapeCount;
      // Three short indices per triangle at 2 bytes each.
      ByteBuffer ibb = ByteBuffer.allocateDirect( triangleCount *3*2 );
      ibb.order(ByteOrder.nativeOrder());
      elementIndexBuffer= ibb.asShortBuffer();

      // triangle fan around the first point of each shape
      int index= 0;
      for(int face=0; face < shapeCount; face++) {
          int numTriangles;
          if(concaveWithCentralOrigin)
            numTriangles = count[face]-1;
          else
              numTriangles = count[face]-2;
          // For a convex shape of 4 points the triangles are (0,1,2) and (0,2,3); with a central
          // origin a third one, (0,3,4), has its last index wrapped to (0,3,1).
          for(int triangle= 0; triangle < numTriangles; triangle++) {
              int i1 = index;
              int i2 = index+1+triangle;
              int i3 = index+2+triangle;
              if (i3 == index + count[face])
                  i3= index+1;
              elementIndexBuffer.put((short) i1);
              elementIndexBuffer.put((short) i2);
              elementIndexBuffer.put((short) i3);
          }
          // Indices are absolute within vertexBuffer, so each shape's fan is offset by the points
          // of the shapes before it.
          index+= count[face];
      }
      elementIndexBuffer.position(0);
    }

    if( shapeType== SHAPE_TYPE_ENUM.TEXTURED) {
      ByteBuffer tbb = ByteBuffer.allocateDirect( points.length*4 );
      tbb.order(ByteOrder.nativeOrder());

      // create a floating point buffer from the ByteBuffer
      textureCoordBuffer = tbb.asFloatBuffer();
    }

    fillVertexColourBuffer();
  }

    public void fillVertexColourBuffer() {
      // Only fill the buffer if we have a gradient
        if(colours != null && colours.length > 1) {
            // native order byte buffer for colours
            ByteBuffer cbb = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
            cbb.order(ByteOrder.nativeOrder());
            colourBuffer = cbb.asFloatBuffer();
            // asFloatBuffer() gives us a floating point buffer we can use easily in OpenGL

            for (int s = 0; s < shapeCount; s++) {
                // put the colours straight into the buffer
                Colour c = colours[s];

                // Every vertex of shape s gets colours[s] at full alpha, four floats per vertex,
                // matching the vertexCount*4*4 bytes allocated.
                for (int i = 0; i < count[s]; i++) {
                    colourBuffer.put(c.red);
                    colourBuffer.put(c.green);
                    colourBuffer.put(c.blue);
                    colourBuffer.put(1.0f);  // alpha
                }
            }
            // Rewinding is needed so glColorPointer reads from the first vertex.
            colourBuffer.position(0);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    // warning: This method incorporates the x,y offset of the shape to make things easy to
    //          use, but this makes this call unsuitable for use when we are drawing the
    //          object, which bakes in x,y to the opengl translation
    public void getScreenPoint( int shape, int point, PointF result) {
      // An out-of-range point, or an object without points, leaves result unchanged instead of
      // throwing.
      if(points== null || point >= count[shape] || point < 0) {
        return;
      }

      // The points are already rotated in place, so adding x and y gives the screen position
      // PolygonCollision projects.
      result.x= points[(startIndex[shape]+point)*2] + x;
      result.y= points[(startIndex[shape]+point)*2 + 1] + y;
    }

    //-----------------------------------------------------------------------------------------------------------------

  public int score() {
    return 0;
  }

    //-----------------------------------------------------------------------------------------------------------------

    public void calcXYMinMax() {
        // The box starts at zero, so it always contains the object's origin even when every point
        // lies on one side of it.
        minx = 0;
        maxx = 0;
        miny = 0;
        maxy = 0;

        for (int i = 0; i < points.length; i+= 2) {
            float x1 = points[i];
            float y1 = points[i + 1];

            if (x1 <= minx)
                minx = x1;
            if (x1 > maxx)
                maxx = x1;
            if (y1 <= miny)
                miny = y1;
            if (y1 > maxy)
                maxy = y1;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

  public void setPosition(float x, float y) {
    this.x= x;
    this.y= y;
  }

    //-----------------------------------------------------------------------------------------------------------------

  protected void addPoint(int shape, int point, float x, float y) {
    // The <= and > tests grow the bounding box as points arrive, on top of whatever box the fields
    // already hold.
    points[(startIndex[shape]+point)*2]=x;
    points[(startIndex[shape]+point)*2 + 1]= y;

    if( x <= minx)
      minx = x;
    if(x > maxx)
      maxx = x;
    if(y <= miny)
      miny = y;
    if(y > maxy)
      maxy = y;

    // The vertex buffer is filled only when the last point of the last shape is written, so points
    // must be added in an order that ends with that one.
    if (shape == (shapeCount - 1) && point == (this.count[shape] - 1)) {
      // fill the vertexBuffer with the points array
      vertexBuffer.clear();
      vertexBuffer.put(points);
      vertexBuffer.position(0);
    }
  }

    //-----------------------------------------------------------------------------------------------------------------

  protected void buildEdges() {
    for (int f = 0; f < this.shapeCount; f++) {
      for (int p = 0; p < this.count[f]; p++) {
        float x1 = points[(startIndex[f]+p)*2];
        float y1 = points[(startIndex[f]+p)*2+1];
        float x2, y2;
        // The final point pairs with the shape's first point to close the polygon; for 3 points
        // the edges are 0→1, 1→2 and 2→0.
        if (p+1 >= count[f]) {
          x2 = points[this.startIndex[f]*2];
          y2 = points[this.startIndex[f]*2+1];
        } else {
          x2 = points[(startIndex[f]+p+1)*2];
          y2 = points[(startIndex[f]+p+1)*2+1];
        }
        edges[(startIndex[f]+p)*2] = x2-x1;
        edges[(startIndex[f]+p)*2+1] = y2-y1;
      }
    }
  }

    //-----------------------------------------------------------------------------------------------------------------

  protected void rotateVector(float[] points, float angle) {
    // Both branches rotate by the signed angle; the negative case uses the inverse matrix with the
    // absolute value, which is the same thing.
    boolean clockwise = angle > 0;
    float cosDirection = (float)Math.cos( Math.abs(angle) );
    float sinDirection = (float)Math.sin( Math.abs(angle) );
    // Walks the pairs from the end: i is each y index and j = i-1 its x; this assumes an
    // even-length array.
    for( int i = points.length - 1; i > 0; i-=2 ) {
        int j = i-1;
        float oldx = points[j];
        float oldy = points[i];
        float x;
        float y;

        if ( clockwise ) {
          x = oldx*cosDirection - oldy*sinDirection;
          y = oldx*sinDirection + oldy*cosDirection;
        }
        else {
          x = oldx*cosDirection + oldy*sinDirection;
          y = oldy*cosDirection - oldx*sinDirection;
        }
        points[j] = x;
        points[i] = y;
      }
    }

//-----------------------------------------------------------------------------------------------------------------

  protected void rotatePoint(PointF point, float angle) {
    // Same signed rotation as rotateVector, applied to one point.
    boolean clockwise = angle > 0;
    angle = Math.abs(angle);
    float cosDirection = (float)Math.cos(angle);
    float sinDirection = (float)Math.sin(angle);

    float x;
    float y;

    if ( clockwise ) {
      x = point.x*cosDirection - point.y*sinDirection;
      y = point.x*sinDirection + point.y*cosDirection;
    }
    else {
      x = point.x*cosDirection + point.y*sinDirection;
      y = point.y*cosDirection - point.x*sinDirection;
    }

    point.x = x;
    point.y = y;
  }

    //-----------------------------------------------------------------------------------------------------------------

  public void process(long elapsedTime) {
    // Velocity is per second and elapsedTime is in milliseconds; dx = 100 over 16 ms moves 1.6
    // units.
    this.x += this.dx*elapsedTime/1000;
    this.y += this.dy*elapsedTime/1000;

    if(!drift) {
      // handle exit/entry off screen
      if( this.x >= screenMaxX) {
        // A wrapping object jumps to the opposite edge; a non-wrapping one is marked inactive and
        // keeps its position.
        if(this.screenwrap)
          this.x = screenMinX;
        else
          active = false;
      }
      else if( this.x < screenMinX) {
        // wrap to right
        if(this.screenwrap)
          this.x = screenMaxX;
        else
          active = false;
      }

      // The vertical wrap is checked separately, so an object that crosses a corner wraps on both
      // axes in the same call.
      if( y >= screenMaxY) {
        if(this.screenwrap)
          y = screenMinY;
        else
          active = false;
      }
      else if( y < screenMinY) {
        if(screenwrap)
          y = screenMaxY;
        else
          active = false;
      }
    }
  }

  //-----------------------------------------------------------------------------------------------------------------

  public void draw( GL10 gl) {
      // Objects without polygon points draw only through customDraw.
      if (points == null) {
          customDraw(gl);
      } else {
          gl.glPushMatrix();

          // reset
          gl.glLoadIdentity();

          gl.glTranslatef(this.x, this.y, 0.0f);
          // angle is in degrees here, while the stored points are rotated with radians in
          // setDirection and rotateBy.
          gl.glRotatef(angle, 0, 0, 1.0f);

          if(wobble)
              gl.glTranslatef(wobbleX, wobbleY, 0.0f);

          // pick up the vertex information
          gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

          switch (shapeType) {
              case WIREFRAME:
                  drawWireframe(gl);
                  break;
              case SOLID:
                  drawSolid(gl);
                  break;
              case TEXTURED:
                  drawTextured(gl);
                  break;
          }

          gl.glPopMatrix();


          // customDraw runs after the pop, so it is not inside this object's translation and
          // rotation.
          customDraw(gl);
      }
  }

  //-----------------------------------------------------------------------------------------------------------------

  private void drawWireframe(GL10 gl) {
    for(int s= 0; s < shapeCount; s++) {
      gl.glColor4f(colours[s].red, colours[s].green, colours[s].blue, 1.0f);
      gl.glDrawArrays(GL10.GL_LINE_LOOP, startIndex[s], count[s]);
    }
  }

  //-----------------------------------------------------------------------------------------------------------------

  private void drawSolid(GL10 gl) {
      boolean vertexColour= false;
      // One colour means a flat glColor4f; otherwise per-vertex colours are used if the buffer was
      // built, and with neither the current GL colour stays.
      if(this.colours == null || this.colours.length != 1) {
          if (colourBuffer != null) {
              vertexColour= true;
              gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
              gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colourBuffer);
          }
      } else {
        gl.glColor4f( colours[0].red, colours[0].green, colours[0].blue, 1.0f);
      }
      // Each client state enabled above is disabled after drawing so it does not leak into the
      // next object's draw.
      gl.glDrawElements(GL10.GL_TRIANGLES, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, this.elementIndexBuffer);

      if(vertexColour)
          gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
  }

  //-----------------------------------------------------------------------------------------------------------------

  private void drawTextured(GL10 gl) {
      // specifying a texture array to use when drawing anything takes precedence over the
      // vertex colours and the object colour.

      boolean vertexColour= false;

      if( textureCoordBuffer != null) {
          gl.glEnable(GL10.GL_TEXTURE_2D);
          gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
          gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureCoordBuffer );
      }


      if(this.colourBuffer != null) {
          gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
          gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colourBuffer);
          vertexColour= true;
      } else {
        // Without vertex colours, the first shape's colour is used for the whole object.
        gl.glColor4f( colours[0].red, colours[0].green, colours[0].blue, 1.0f);
      }

      gl.glDrawElements(GL10.GL_TRIANGLES, triangleCount*3, GL10.GL_UNSIGNED_SHORT, this.elementIndexBuffer);

      // Texturing is switched off again so later untextured draws are not sampled.
      if( textureCoordBuffer!= null) {
          gl.glDisable(GL10.GL_TEXTURE_2D);
          gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      }

      if( vertexColour )
          gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
   }

    //-----------------------------------------------------------------------------------------------------------------

    public abstract void customDraw( GL10 gl);


    //-----------------------------------------------------------------------------------------------------------------

    public void setColour(int colourCode) {
        // Each 8-bit channel is divided by 0x100, so 0xff gives 255/256, about 0.996.
        float red= (float) ((colourCode & 0xff0000) >> 16)/0x100;
        float green= (float) ((colourCode & 0x00ff00) >> 8)/0x100;
        float blue= (float) ((colourCode & 0x0000ff))/0x100;

        // Only the colours array is replaced; colourBuffer keeps the old values until
        // fillVertexColourBuffer is called again.
        for( int i= 0; i < colours.length; i++)
            setColour( i, red, green, blue);
    }

    public void setColour(float red, float green, float blue) {
        for( int i= 0; i < colours.length; i++)
            setColour( i, red, green, blue);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setColour(int index, float red, float green, float blue) {
      // Out-of-range indices are ignored.
      if(index >= 0 && index < colours.length)
        colours[index]= new Colour( red, green, blue);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void setDirection(float _angle) {
      // 0.0174532 converts degrees to radians; cos and sin of the new heading are kept for use by
      // subclasses.
      this.cosDirection= (float)Math.cos( _angle*0.0174532f);
      this.sinDirection= (float)Math.sin( _angle*0.0174532f);

      // rotate by difference, circle = 2 pi = 360 degrees
      this.rotateVector( this.points, (_angle - this.angle)*0.0174532f );
      this.buildEdges();

      this.angle= _angle;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public void rotateBy(float angle) {
        // angle is wrapped by a single add or subtract, so 350 + 20 becomes 10; a step beyond ±360
        // leaves it outside [0, 360).
        this.angle+= angle;

        if(this.angle < 0.0f)
            this.angle+= 360.0f;
        else
        if(this.angle >= 360.0f)
            this.angle-= 360.0f;

        this.cosDirection= (float)Math.cos( this.angle*0.0174532f);
        this.sinDirection= (float)Math.sin( this.angle*0.0174532f);

        // The points are rotated by the raw step and not by the wrapped angle, which is the same
        // rotation.
        this.rotateVector( this.points, angle*0.0174532f );
        this.buildEdges();
    }

    //-----------------------------------------------------------------------------------------------------------------

    public static final void setWobble(boolean wobbleState)
    {
        wobble= wobbleState;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public static final void setWobble(float x, float y)
    {
        wobbleX= x;
        wobbleY= y;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public static final void setWobble(boolean wobbleState, float x, float y)
    {
        wobble= wobbleState;
        wobbleX= x;
        wobbleY= y;
    }

    //-----------------------------------------------------------------------------------------------------------------

    public static final void setScreenBounds(float minX, float maxX, float minY, float maxY)
    {
        // Both the position wrap in process and deactivation use these bounds, and all objects
        // share them.
        screenMinX= minX;
        screenMaxX= maxX;
        screenMinY= minY;
        screenMaxY= maxY;
    }

    //-----------------------------------------------------------------------------------------------------------------
}
//-------------------------------------------------------------------------------------------------------------------
