/*
 * Holds fields only: a Bitmap2, three 2D short arrays, a short array, sizes and an origin.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import app.engine.Bitmap2;

class TileLayer {
    Bitmap2 tileset;
    int tileCount;
    short[] rowOffsets;
    int colOffsets;
    short[][] tilesA;
    short[][] tilesB;
    short[][] tilesC;
    int width;
    int height;
    int originX;
    int originY;
}
