/*
 * Returns left, top, right and bottom margins that keep content on the larger side of a strip
 * crossing the whole window: a tall full-height strip yields a left or right margin, a wide
 * full-width one a top or bottom margin, anything else zeros.
 */
package cn.ixralio.app;

/** 根据给定区域在窗口中的位置，返回需要避开的边距（左、上、右、下）。 */
final class WindowPane {
    static int[] margins(int root, int parent, int left, int top, int right, int bottom) {
        int[] result = {0, 0, 0, 0};
        if (root <= 0 || parent <= 0 || right < left || bottom < top) return result;
        if (bottom - top > right - left) {
            if (left <= 0 || right >= root || top > 0 || bottom < parent) return result;
            if (left >= root - right) result[2] = root - left; else result[0] = right;
        } else {
            if (top <= 0 || bottom >= parent || left > 0 || right < root) return result;
            if (top >= parent - bottom) result[3] = parent - top; else result[1] = bottom;
        }
        return result;
    }
}
