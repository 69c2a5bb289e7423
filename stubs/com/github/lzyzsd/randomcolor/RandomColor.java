// Stand-in for AndroidRandomColor's RandomColor (lzyzsd), not the vendor's code: random hue, soft fixed-range saturation and brightness.
package com.github.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

public class RandomColor {
    private final Random random = new Random();

    public int[] randomColor(int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            float[] hsv = {random.nextInt(360), 0.45f + random.nextFloat() * 0.2f, 0.8f + random.nextFloat() * 0.15f};
            colors[i] = Color.HSVToColor(hsv);
        }
        return colors;
    }
}
