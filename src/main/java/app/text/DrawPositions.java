/*
 * Draws an image scaled about its centre by pulseTick × growthPerTick + baseScale; tick 4, growth
 * 0.05 and base 1 give 1.2.
 */
package app.text;

import app.engine.Bitmap2;
import app.engine.CanvasRenderer;

public final class DrawPositions {
    public static void drawAtPosition(float pulseTick, float growthPerTick,
                                      float baseScale, CanvasRenderer renderer,
                                      Bitmap2 image, int x, int y) {
        float scaleFactor = pulseTick * growthPerTick + baseScale;
        renderer.drawScaled(image, x, y, scaleFactor, scaleFactor);
    }
}
