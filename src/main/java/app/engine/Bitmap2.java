package app.engine;

import android.graphics.Bitmap;

public class Bitmap2 {
  public Bitmap bitmap;

  public Bitmap2(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }
}
