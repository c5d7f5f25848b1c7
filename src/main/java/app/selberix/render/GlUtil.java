/*
 * Static GL helpers that copy arrays into direct buffers for GL calls, compile and link shaders,
 * and build an indexed rounded-square mesh. Compile and link failures throw IllegalStateException
 * carrying the driver's info log.
 */
package app.selberix.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class GlUtil {
   public static final float[] planeVerticesXy = new float[]{0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, -1.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F};
   public static final float[] planeVerticesYz = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 0.0F};
   public static final float[] planeVerticesZx = new float[]{0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F};

   public static FloatBuffer toFloatBuffer(float[] data) {
      // Direct, native-order storage is what GL calls can read from outside the Java heap.
      FloatBuffer buf = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
      buf.put(data);
      // put leaves the position at the end; resetting it lets the consumer read from element 0.
      buf.position(0);
      return buf;
   }

   public static ShortBuffer toShortBuffer(short[] data) {
      ShortBuffer buf = ByteBuffer.allocateDirect(data.length * Short.BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
      buf.put(data);
      buf.position(0);
      return buf;
   }

   public static int compileShader(int type, String src) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, src);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, 35713, status, 0);
      if (status[0] == 0) {
         String log = GLES20.glGetShaderInfoLog(shader);
         // The shader is deleted before throwing, so a failed compile leaves no handle behind.
         GLES20.glDeleteShader(shader);
         throw new IllegalStateException("Shader compile failed: " + log);
      } else {
         return shader;
      }
   }

   public static int linkProgram(String vertexSrc, String fragmentSrc) {
      int vs = compileShader(35633, vertexSrc);
      int fs;
      try {
         fs = compileShader(35632, fragmentSrc);
      } catch (IllegalStateException e) {
         // The vertex shader already compiled; free it so a failed fragment compile leaks nothing.
         GLES20.glDeleteShader(vs);
         throw e;
      }
      int program = GLES20.glCreateProgram();
      GLES20.glAttachShader(program, vs);
      GLES20.glAttachShader(program, fs);
      GLES20.glLinkProgram(program);
      int[] status = new int[1];
      GLES20.glGetProgramiv(program, 35714, status, 0);
      // Deleting both shaders right after linking is allowed: GL keeps them while attached and
      // frees them with the program.
      GLES20.glDeleteShader(vs);
      GLES20.glDeleteShader(fs);
      if (status[0] == 0) {
         String log = GLES20.glGetProgramInfoLog(program);
         GLES20.glDeleteProgram(program);
         throw new IllegalStateException("Program link failed: " + log);
      } else {
         return program;
      }
   }

   /**
    * Builds a square with rounded corners: four quarter arcs of radius thickness, centered at
    * (±innerR, ±innerR), so each axis spans -radius to radius. numSegments must be positive.
    * Example: numSegments 2 gives vCount 12, 26 floats (13 vertices) and 36 indices.
    */
   public static Mesh createRingMesh(float radius, float thickness, int numSegments) {
      float innerR = radius - thickness;
      int vCount = 4 * (numSegments + 1);
      // Vertex 0 stays at the center as the fan's hub
      float[] vertices = new float[2 * (vCount + 1)];
      float[] cx = new float[]{1.0F, -1.0F, -1.0F, 1.0F};
      float[] cy = new float[]{1.0F, 1.0F, -1.0F, -1.0F};
      int idx = 2;

      for (int q = 0; q < 4; q++) {
         float x0 = cx[q] * innerR;
         float y0 = cy[q] * innerR;

         for (int i = 0; i <= numSegments; i++) {
            // Quadrant q sweeps q·90° to (q+1)·90°; consecutive arcs meet at the same angle from
            // different centers, which forms the straight sides.
            double theta = (float) ((Math.PI / 2) * i / numSegments + (Math.PI / 2) * q);
            float x = (float) Math.cos(theta) * thickness + x0;
            float y = (float) Math.sin(theta) * thickness + y0;
            vertices[idx++] = x;
            vertices[idx++] = y;
         }
      }

      short[] indices = new short[vCount * 3];
      int indexPtr = 0;

      for (int i = 0; i < vCount; i++) {
         indices[indexPtr++] = 0;
         indices[indexPtr++] = (short) (i + 1);
         // The modulo closes the fan: the last triangle links vertex vCount back to vertex 1.
         // Indices are shorts, so vCount must stay within 32767.
         indices[indexPtr++] = (short) ((i + 1) % vCount + 1);
      }

      return new Mesh(vertices, indices);
   }
}
