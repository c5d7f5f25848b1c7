/* Uniform locations of one shader program, filled by CubeRenderer.bindUniformLocations. */
package app.selberix.render;

public final class UniformLocations {
    public int viewProj;
    public int model;
    public int animRot;
    public int animAxis;
    public int animRange;
}
