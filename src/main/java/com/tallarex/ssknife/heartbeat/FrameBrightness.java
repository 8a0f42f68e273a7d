/*
 * Computes the mean red level, 0 to 255, of a YUV frame: a luma plane followed by interleaved V/U
 * chroma rows, one chroma row for every two luma rows. Each pixel is converted to RGB in
 * fixed-point integer math, and only its red byte is summed.
 */
package com.tallarex.ssknife.heartbeat;

public abstract class FrameBrightness {

    public static int averageBrightness(byte[] yuvData, int width, int height) {
        if (yuvData == null) {
            return 0;
        }
        // A null frame returns 0 before the division. Otherwise a width or height of 0 makes this
        // division throw ArithmeticException.
        return sumRedChannel(yuvData, width, height) / (width * height);
    }

    // Converts a YUV frame (luma plane followed by interleaved chroma) to RGB and sums the red channel
    private static int sumRedChannel(byte[] yuvData, int width, int height) {
        if (yuvData == null) {
            return 0;
        }
        int frameSize = width * height;
        int sum = 0;
        int yIndex = 0;
        for (int row = 0; row < height; row++) {
            int uvIndex = (row >> 1) * width + frameSize;
            int v = 0;
            int u = 0;
            int col = 0;
            while (col < width) {
                int y = (yuvData[yIndex] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                // each pair of pixels shares one chroma pair
                if ((col & 1) == 0) {
                    int next = uvIndex + 1;
                    v = (yuvData[uvIndex] & 0xff) - 128;
                    u = (yuvData[next] & 0xff) - 128;
                    uvIndex = next + 1;
                }
                // The coefficients are scaled by 1024. After clamping to 18 bits, red >> 10 gives
                // 8 bits. Example: luma byte 235 with neutral chroma gives y = 219 and red =
                // 261048, and 261048 >> 10 = 254.
                int yScaled = y * 1192;
                int red = v * 1634 + yScaled;
                int green = yScaled - v * 833 - u * 400;
                int blue = yScaled + u * 2066;
                if (red < 0) {
                    red = 0;
                } else if (red > 262143) {
                    red = 262143;
                }
                if (green < 0) {
                    green = 0;
                } else if (green > 262143) {
                    green = 262143;
                }
                if (blue < 0) {
                    blue = 0;
                } else if (blue > 262143) {
                    blue = 262143;
                }
                // The packed ARGB expression reduces to red >> 10, which is the value added to the
                // sum.
                sum += (blue >> 10 & 0xff | (red << 6 & 0xff0000 | 0xff000000 | green >> 2 & 0xff00)) >> 16 & 0xff;
                col++;
                yIndex++;
            }
        }
        return sum;
    }
}
