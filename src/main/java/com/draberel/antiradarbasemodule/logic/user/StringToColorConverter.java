/*
 * Maps any string to one color from a fixed palette of 30 ARGB values, so the same string always
 * gets the same color. The characters are hashed by repeated multiply-by-33-and-add, the sign is
 * dropped and the result is taken modulo the palette length.
 */
package com.draberel.antiradarbasemodule.logic.user;

public class StringToColorConverter
{
    private static int[] colorPalette = defaultPalette();
    private static int[] defaultPalette()
    {
        int[] c = new int[]
                { // material design colors
                        0xFF6200EA, 0xFFC51162, 0xFF304FFE, 0xFF2962FF, 0xFF00BFA5, 0xFFD50000, 0xFF00C853, 0xFF64DD17,
                        0xFF00B8D4, 0xFF827717, 0xFFFFD600, 0xFFDD2C00, 0xFF37474F, 0xFFBF360C, 0xFF004D40, 0xFFE53935,
                        0xFF0091EA, 0xFF607D8B, 0xFFFF5722, 0xFFFF9800, 0xFFFFC107, 0xFF8BC34A, 0xFF4CAF50, 0xFF009688,
                        0xFF00BCD4, 0xFF42A5F5, 0xFF5C6BC0, 0xFF673AB7, 0xFFE91E63, 0xFFF44336
                };
        return c;
    }

    public static int colorFromString(String string)
    {
        if (string == null)
        {
            // A null string hashes like an empty one, giving the seed 5381 and index 5381 % 30 =
            // 11, which is 0xFFDD2C00.
            string = "";
        }

        char[] array = string.toCharArray();
        long hash = stringToLong(array);
        if (hash < 0)
        {
            hash = hash * -1;
        }

        final long paletteCount = colorPalette.length;
        final int paletteIndex = (int) (hash % paletteCount);

        int color = colorPalette[paletteIndex];
        return color;
    }

    private static long stringToLong(char[] array)
    {
        // Long arithmetic wraps on long strings, so the hash can turn negative, which is why the
        // caller flips the sign. For "A" (65): 5381 * 33 + 65 = 177638, and 177638 % 30 = 8 gives
        // 0xFF00B8D4.
        long hash = 5381;

        for (char c : array)
        {
            hash = ((hash << 5) + hash) + c; /* hash * 33 + c */
        }

        return hash;
    }
}
