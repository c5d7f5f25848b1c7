/*
 * Chooses an EGL config by trying attribute lists from most to least demanding: by renderable type
 * first, then 4, 2 and 0 samples, then depth 24 before 16, with depth varying fastest. So 4
 * samples with 16-bit depth is tried before 2 samples with 24-bit depth. The first list that
 * matches anything decides the result: an exact 8/8/8 config with zero alpha if one is among its
 * matches, else its first non-null match. If no list matches, it throws IllegalStateException.
 */
package app.selberix.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
   @Override
   public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      // EGL_RENDERABLE_TYPE values: ES3 bit first, then ES2 bit
      int[] renderableTypes = new int[]{64, 4};
      int[] sampleCounts = new int[]{4, 2, 0};
      int[] depthSizes = new int[]{24, 16};

      for (int i = 0; i < 2; i++) {
         int renderableType = renderableTypes[i];

         for (int j = 0; j < 3; j++) {
            int msaa = sampleCounts[j];

            for (int k = 0; k < 2; k++) {
               int depthBits = depthSizes[k];
               int[] attribs;
               if (msaa > 0) {
                  // With samples, the list gains two extra key/value pairs, the last one carrying
                  // msaa; with 0 samples they are left out instead of asking for zero.
                  attribs = new int[]{12324, 8, 12323, 8, 12322, 8, 12325, depthBits, 12352, renderableType, 12338, 1, 12337, msaa, 12344};
               } else {
                  attribs = new int[]{12324, 8, 12323, 8, 12322, 8, 12325, depthBits, 12352, renderableType, 12344};
               }

               int[] numConfigs = new int[1];
               // The first call passes no array and only fills numConfigs with the match count,
               // which then sizes the array for the second call.
               if (egl.eglChooseConfig(display, attribs, null, 0, numConfigs)) {
                  int count = numConfigs[0];
                  if (count > 0) {
                     EGLConfig[] configArray = new EGLConfig[count];
                     if (egl.eglChooseConfig(display, attribs, configArray, count, numConfigs)) {
                        EGLConfig best = null;
                        int[] value = new int[1];

                        for (int c = 0; c < count; c++) {
                           EGLConfig config = configArray[c];
                           if (config != null) {
                              if (best == null) {
                                 best = config;
                              }

                              // Prefer an exact RGB888 config without alpha
                              int red = egl.eglGetConfigAttrib(display, config, 12324, value) ? value[0] : -1;
                              int green = egl.eglGetConfigAttrib(display, config, 12323, value) ? value[0] : -1;
                              int blue = egl.eglGetConfigAttrib(display, config, 12322, value) ? value[0] : -1;
                              // A failed query gives -1, so that config can't be the exact match
                              // but may still be the fallback.
                              int alpha = egl.eglGetConfigAttrib(display, config, 12321, value) ? value[0] : -1;
                              if (red == 8 && green == 8 && blue == 8 && alpha == 0) {
                                 return config;
                              }
                           }
                        }

                        if (best != null) {
                           return best;
                        }
                     }
                  }
               }
            }
         }
      }

      throw new IllegalStateException("No suitable EGL config");
   }
}
