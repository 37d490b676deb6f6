/*
 * Mutable holder that groups three public int fields and has no behavior of its own.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

class IntTriple {
    public int continuesLeft, totalSeconds, third;
}
