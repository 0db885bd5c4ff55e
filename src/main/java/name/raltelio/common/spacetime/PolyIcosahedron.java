package name.raltelio.common.spacetime;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * For representation of geometrical solids in OpenGL ES 1.x
 */
public class PolyIcosahedron extends AstroCalc.Polyhedron {

    volatile boolean mapped = false;
    volatile boolean illuminated = true;
    float radius;
    float cx = 0;
    float cy = 0;
    float cz = 0;
    static String TAG;

    public PolyIcosahedron(boolean initMapped, float initRadius, int depth, float cx, float cy, float cz, boolean willIlluminate) {
        super(1.0f);
        TAG = getClass().getSimpleName();
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        mapped = initMapped;
        radius = initRadius;
        illuminated = willIlluminate;
        mDepth = depth;

        // Constructed at the origin
        final float X = 0.525731112119133606f;
        // X squared plus Z squared is 1 (0.2764 + 0.7236), so these vertices lie on the unit
        // sphere.
        final float Z = 0.850650808352039932f;
        final float N = 0.f;
        final float E = 1e-6f;  // offsets the duplicated seam vertices from the originals

        // Entries 12 to 15 lie on or next to the back meridian. A copy with x = -E gives atan2 a
        // result of -180 rather than 180, so texture x is 0 instead of 1 on that side.
        float[][] vdata = {
                {-X, N, Z}, {X, N, Z}, {-X, N, -Z}, {X, N, -Z},
                {N, Z, X}, {N, Z, -X}, {N, -Z, X}, {N, -Z, -X},
                {Z, X, N}, {-Z, X, N}, {Z, -X, N}, {-Z, -X, N},
                {N, N, -1}, {-E, Z, -X}, {-E, -Z, -X}, {-E, N, -1}
        };

        // indices into the vertex list
        int[][] tindices = {
                {0, 4, 1}, {0, 9, 4}, {9, 13, 4}, {4, 5, 8}, {4, 8, 1},
                {8, 10, 1}, {8, 3, 10}, {5, 3, 8}, {13, 2, 15}, {5, 12, 3},
                {2, 14, 15}, {12, 7, 3}, {7, 10, 3}, {7, 6, 10}, {14, 11, 6},
                {11, 0, 6}, {0, 1, 6}, {6, 1, 10}, {9, 0, 11}, {9, 11, 2},
                {9, 2, 13}, {14, 2, 11}
        };

        final int BASE_FACES = tindices.length;
        // Each depth level quadruples the face count: 22 base faces at depth 2 give 352 faces and
        // 1056 vertex slots. Depth 5 would need 67584 indices, beyond the short range of mIndex.
        faces = (int) (BASE_FACES * Math.pow(4, depth));
        // float has 32 bits; OpenGL requires native byte order
        ByteBuffer vbb = ByteBuffer.allocateDirect(faces * 3 * 3 * Float.SIZE / 8);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        ByteBuffer nbb = ByteBuffer.allocateDirect(faces * 3 * 3 * Float.SIZE / 8);
        nbb.order(ByteOrder.nativeOrder());
        normalBuffer = nbb.asFloatBuffer();

        // texture only needed if mapped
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

        // build the vertex list recursively
        for (int i = 0; i < BASE_FACES; i++) {
            try {
                // larger radii use one less level of subdivision
                int magnifying = radius < 2 ? 0 : 1;
                // note winding is reversed for larger radii
                if (magnifying == 0) {
                    subdivide(vdata[tindices[i][0]], vdata[tindices[i][1]], vdata[tindices[i][2]], depth);
                } else {
                    subdivide(vdata[tindices[i][2]], vdata[tindices[i][1]], vdata[tindices[i][0]], Math.max(0, depth - magnifying));
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // reset the buffer positions
        vertexBuffer.position(0);
        normalBuffer.position(0);
        if (mapped) {
            textureBuffer.position(0);
        }
        indexBuffer.position(0);
    }

    /**
     * Centered at the origin
     */
    public PolyIcosahedron(boolean initMapped, float initRadius, int depth, boolean willIlluminate) {
        this(initMapped, initRadius, depth, 0, 0, 0, willIlluminate);
    }

    short mIndex = 0;

    /**
     * Causes texture coordinates to be calculated as well.
     * Avoids some degenerate cases by overriding geographical coordinates at singular cases
     */
    final void pushVertex(float[] vertex0, float[] vertex1, float[] vertex2) {
        vertexBuffer.put(cx + (vertex0[0] * radius));
        vertexBuffer.put(cy + (vertex0[1] * radius));
        vertexBuffer.put(cz + (vertex0[2] * radius));

        // normals call for normalized vectors
        normalBuffer.put(vertex0[0]);
        normalBuffer.put(vertex0[1]);
        normalBuffer.put(vertex0[2]);

        if (mapped) {
            // The y axis is the pole axis: lat is a colatitude, 0 at y = 1 and 180 at y = -1.
            double lat = Math.toDegrees(Math.acos(vertex0[1]));
            double lng = Math.toDegrees(Math.atan2(vertex0[0], vertex0[2]));
            boolean polar = ((lat == 0) || (lat == 180));

            // Longitude is undefined at a pole, so the average of the other two corners is used.
            if (polar) {
                // texture is scaled differently at polar vertices: x determined by nonpolar vertices,
                // not (always 0 or 1) x of polar vertex.
                double lng1 = Math.toDegrees(Math.atan2(vertex1[0], vertex1[2]));
                double lng2 = Math.toDegrees(Math.atan2(vertex2[0], vertex2[2]));
                lng = (lng1 + lng2) / 2;
            }

            float x = (((float) lng) + 180.0f) / 360.0f;
            float y = ((float) lat) / 180.0f;
            if (mapped) {
                // apply texture scale
                x *= (this.textureScaleX);
                y *= (this.textureScaleY);
            }

            textureBuffer.put(x);
            textureBuffer.put(y);
        }

        indexBuffer.put(mIndex++);
    }

    /**
     * Recursion to build the scalable mesh
     */
    final void subdivide(float[] v1, float[] v2, float[] v3, int depth) throws Exception {
        // At depth 0 each corner is emitted with the other two, which pushVertex needs for polar
        // texture x.
        if (depth == 0) {
            // emit the three corners of the triangle
            pushVertex(v1, v2, v3);
            pushVertex(v2, v1, v3);
            pushVertex(v3, v1, v2);
            return;
        }

        float[] v12 = {0, 0, 0}, v23 = {0, 0, 0}, v31 = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            // The sum of two corners points at the arc midpoint; normalize3 is applied to each
            // before recursing.
            v12[i] = v1[i] + v2[i];
            v23[i] = v2[i] + v3[i];
            v31[i] = v3[i] + v1[i];
        }

        normalize3(v12);
        normalize3(v23);
        normalize3(v31);

        // Three corner triangles plus the middle one keep the parent's winding.
        subdivide(v1, v12, v31, depth - 1);
        subdivide(v2, v23, v12, depth - 1);
        subdivide(v3, v31, v23, depth - 1);
        subdivide(v12, v23, v31, depth - 1);
    }

    @Override
    public final synchronized void draw(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);

        if (!mapped) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            // Color applies only when untextured.
            gl.glColor4f(red, green, blue, 1f);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        }
        gl.glDrawElements(GL10.GL_TRIANGLES, faces * 3, GL10.GL_UNSIGNED_SHORT,
                indexBuffer);
    }

    private float red = 1f;
    private float green = 1f;
    private float blue = 1f;

    public final void setColor(int color) {
        // Channels are scaled from 0 to 255 down to 0 to 1, so 0x80 gives 0.502; alpha is ignored.
        red = Color.red(color) / 255f;
        green = Color.green(color) / 255f;
        blue = Color.blue(color) / 255f;
    }
}
