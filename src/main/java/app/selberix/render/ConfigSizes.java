/*
 * Plain holder of five channel and depth sizes, all starting at 0.
 */
package app.selberix.render;

public final class ConfigSizes {
   public int redSize;
   public int greenSize;
   public int blueSize;
   public int alphaSize;
   public int depthSize;
}
