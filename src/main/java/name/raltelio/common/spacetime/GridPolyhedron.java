package name.raltelio.common.spacetime;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.BaseApp;

/**
 * Polyhedron built on lat-lon grid for source images using this projection
 */
public class GridPolyhedron extends AstroCalc.Polyhedron {

    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
    private static String TAG;

    float radius;
    float cx = 0;
    float cy = 0;
    float cz = 0;
    int gridWidth;
    int gridHeight;
    float[][][] vertexData;

    /**
     * Centered at the origin
     */
    public GridPolyhedron(float initRadius, float depth, float initTextureScale) {
        this(initRadius, depth, initTextureScale, 0, 0, 0);
    }

    public GridPolyhedron(float initRadius, float depth, float initTextureScale,
                          float cx, float cy, float cz) {
        super(initTextureScale);

        TAG = this.getClass().getSimpleName();
        if (DOLOG.value) {
            Log.d(TAG, "Begin GridPoly constructor");
        }

        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        radius = initRadius;
        mDepth = (int) depth; // for constructor, depth specifies level of subdivision
        // Row count doubles with each depth level and columns are twice the rows, so depth 3 gives
        // 8 rows, 16 columns and 128 faces.
        gridHeight = (int) Math.pow(2, depth); // uses 2^depth rows of cells
        gridWidth = 2 * gridHeight;
        faces = gridWidth * gridHeight;

        // Each axis has one more vertex than cells: column gridWidth repeats the longitude of
        // column 0 shifted by a full turn, and rows 0 and gridHeight are the poles.
        vertexData = new float[gridWidth + 1][gridHeight + 1][3];
        // offset from Greenwich meridian of longitude at first grid line
        float offsetP = (float) -Math.PI / 2.0f;     // - 90 deg
        float stepP = (float) (2 * Math.PI / gridWidth);  // only have full circumference in horizontal direction
        float stepT = (float) (Math.PI / gridHeight);
        float P, T, sinT, cosP, sinP;
        // populate vertex array with all vertices in the grid
        for (int x = 0; x <= gridWidth; x++) {
            // note negative step makes east longitude positive
            P = offsetP - (x * stepP);       // longitude
            sinP = (float) Math.sin(P);
            cosP = (float) Math.cos(P);
            for (int y = 0; y <= gridHeight; y++) {
                // Rows run from colatitude 0 to PI, so with 8 rows each step is 22.5 degrees.
                T = stepT * y;       //     colatitude begins at north pole, ends south
                sinT = (float) Math.sin(T);

                // calculate x,y,z components of vertex triplet
                vertexData[x][y][0] = radius * sinT * cosP;
                vertexData[x][y][1] = radius * sinT * sinP;
                vertexData[x][y][2] = radius * (float) Math.cos(T);
            }
        }

        // Float has 32 bits; OpenGL requires native byte order
        ByteBuffer vbb = ByteBuffer.allocateDirect(faces * 3 * 3 * Float.SIZE / 8);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        if (mapped) {
            ByteBuffer tbb = ByteBuffer.allocateDirect(faces * 3 * 2 * Float.SIZE / 8);
            tbb.order(ByteOrder.nativeOrder());
            textureBuffer = tbb.asFloatBuffer();
        }

        // Short has 16 bits
        ByteBuffer ibb = ByteBuffer.allocateDirect(
                faces * 3 * Short.SIZE / 8); // 3 vertices, or indices thereof, per face
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();

        // populate vertex triangles and index arrays
        for (int x = 0; x < gridWidth; x++) {
            // Each column becomes a strip alternating between its left and right edges from pole
            // to pole. Depth 6 writes 16640 indices, which stays within the short range of mIndex.
            for (int y = 0; y <= gridHeight; y++) {
                pushVertex(x, y);
                pushVertex(x + 1, y);
            }
            // An interrupt leaves the buffers partly filled; positions are still reset below.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        // vertices double as normals
        normalBuffer = vertexBuffer;

        // reset the buffer positions
        vertexBuffer.position(0);
        if (mapped) {
            textureBuffer.position(0);
            normalBuffer.position(0);
        }
        indexBuffer.position(0);

        if (DOLOG.value) {
            Log.d(TAG, "End GridPoly constructor");
        }
    }

    short mIndex = 0;

    /**
     * The stored y and z are swapped on output, and the center offset is added only here.
     */
    final void pushVertex(int x, int y) {
        // y and z components swapped so the poles lie on the y axis
        vertexBuffer.put(cx + vertexData[x][y][0]);
        vertexBuffer.put(cy + vertexData[x][y][2]);
        vertexBuffer.put(cz + vertexData[x][y][1]);

        if (mapped) {
            // texture buffer gets scaled coordinates
            int u = (int) (x * textureScaleX);
            int v = (int) (y * textureScaleY);
            textureBuffer.put((float) u / gridWidth);
            textureBuffer.put((float) v / gridHeight);
        }

        indexBuffer.put(mIndex++);
    }

    @Override
    public final void draw(GL10 gl) {
        gl.glFrontFace(winding);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        if (mapped) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        }

        // enable wireframe grid rendering
        if (!mapped) {
            gl.glLineWidth(2f);
            gl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
            // The unmapped grid is outlined in blue first. The color is then reset to white so the
            // strip drawn below is not tinted.
            gl.glDrawElements(GL10.GL_LINE_STRIP, mIndex, GL10.GL_UNSIGNED_SHORT, indexBuffer);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
        // plot the vertices
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, mIndex, GL10.GL_UNSIGNED_SHORT,
                indexBuffer);
    }
}
