/*
 * Pairs a vertex array with an index array, keeping the given references without copying.
 */
package app.selberix.render;

public final class Mesh {
   public final float[] vertices;
   public final short[] indices;

   public Mesh(final float[] vertices, final short[] indices) {
      this.vertices = vertices;
      this.indices = indices;
   }
}
