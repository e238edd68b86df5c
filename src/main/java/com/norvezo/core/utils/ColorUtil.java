/*
 * Builds a random colour string of the form "#RRGGBB" from three random values 0–255, written in
 * uppercase hex.
 */
package com.norvezo.core.utils;

import java.util.Random;

/**
 * desc：颜色工具
 *
 */

public class ColorUtil {
    /**
     * 随机色
     *
     * @return
     */
    public static String getRandomColor() {
        // 6位16进制
        final Random random = new Random();
        String r = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String g = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String b = Integer.toHexString(random.nextInt(256)).toUpperCase();

        // Values below 16 give one hex digit, e.g. 10 gives "A", so a leading zero keeps each
        // channel two characters: "0A".
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;

        return "#" + r + g + b;
    }
}
