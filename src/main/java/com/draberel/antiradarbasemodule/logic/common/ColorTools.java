/*
 * Maps a modifier above 0 and at most 1 onto a four-color gradient by linear interpolation between
 * neighbouring stops.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.graphics.Color;

public class ColorTools
{
    // Interpolates between the two neighbouring gradient colors that enclose the modifier.
    public static int colorFromModifier(double modifier) {

        int colorsNumber = 4;
        int colors[] = { 0x96D400, 0xFFC600, 0xD26000, 0xAF0000 };
        // Stops sit at 0, 1/3, 2/3 and 1.
        double step = 1 / ((double)colorsNumber - 1);

        double val = 0;
        // Ends at the first stop at or above the modifier; 0.5 ends at 2/3.
        while (val < modifier) {
            val += step;
        }

        // Rounding absorbs floating error from the repeated sums, so 2/3 over 1/3 gives index 2.
        int colorIndex = (int)Math.round(val/step);

        int color = colors[colorIndex];
        int prevColor = colors[colorIndex - 1];

        int R = (color >> 16) & 0xFF;
        int G = (color >> 8) & 0xFF;
        int B = (color >> 0) & 0xFF;

        int IR = (prevColor >> 16) & 0xFF;
        int IG = (prevColor >> 8) & 0xFF;
        int IB = (prevColor >> 0) & 0xFF;

        double RI = R - IR;
        double GI = G - IG;
        double BI = B - IB;

        // Weight of the previous color, from 1 at the lower stop to 0 at the upper; for 0.5 it is
        // 0.5, so each channel averages colors[1] and colors[2].
        modifier = 1 - (modifier - (val - step))/step;

        R = (int)Math.round(R - RI * modifier);
        G = (int)Math.round(G - GI * modifier);
        B = (int)Math.round(B - BI * modifier);

        return Color.rgb(R, G, B);
    }
}
