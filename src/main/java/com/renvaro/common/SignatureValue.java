package com.renvaro.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A hand-drawn signature: a list of strokes, each a run of points stored as x0, y0, x1, y1, ...
 * The text form (toString, and the String constructor) writes a point as "x,y", separates the
 * points of a stroke by spaces and the strokes by ';'. The drawing pad draws into and clears the
 * very object it is given.
 */
public class SignatureValue {

    /**
     * Each array holds x,y pairs, so its length is always even.
     */
    private final List<float[]> strokes = new ArrayList<>();

    public SignatureValue() {
    }

    public SignatureValue(String encoded) {
        if (StringUtils.isNullOrEmpty(encoded)) {
            return;
        }
        for (String stroke : encoded.split(";")) {
            // trim() stops leading spaces from yielding an empty first point. For example, " 1,2
            // 3,4" would otherwise split into "", "1,2" and "3,4".
            String[] points = stroke.trim().split("\\s+");
            float[] coordinates = new float[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                // A point without a comma throws ArrayIndexOutOfBoundsException, and a part that
                // is not a number throws NumberFormatException.
                String[] xy = points[i].split(",");
                coordinates[i * 2] = Float.parseFloat(xy[0]);
                coordinates[i * 2 + 1] = Float.parseFloat(xy[1]);
            }
            strokes.add(coordinates);
        }
    }

    public synchronized boolean isEmpty() {
        return strokes.isEmpty();
    }

    public synchronized void startStroke(float x, float y) {
        strokes.add(new float[]{x, y});
    }

    /**
     * Adds a point to the last stroke, or starts one when there is none.
     */
    public synchronized void addPoint(float x, float y) {
        if (strokes.isEmpty()) {
            // startStroke takes the same lock again, which is allowed because synchronized is
            // re-entrant.
            startStroke(x, y);
            return;
        }
        int last = strokes.size() - 1;
        // The stroke is replaced by a longer copy rather than grown in place. Arrays handed out by
        // getStrokes therefore keep their old length. For example, [1,2] becomes [1,2,5,6] after
        // addPoint(5,6).
        float[] stroke = Arrays.copyOf(strokes.get(last), strokes.get(last).length + 2);
        stroke[stroke.length - 2] = x;
        stroke[stroke.length - 1] = y;
        strokes.set(last, stroke);
    }

    public synchronized void clear() {
        strokes.clear();
    }

    /**
     * A copy of the strokes, each as x0, y0, x1, y1, ...
     */
    public synchronized List<float[]> getStrokes() {
        // Only the list is copied and the arrays are shared. They stay stable because addPoint
        // replaces a stroke instead of writing into it.
        return new ArrayList<>(strokes);
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (float[] stroke : strokes) {
            if (text.length() > 0) {
                text.append(';');
            }
            for (int i = 0; i < stroke.length; i += 2) {
                if (i > 0) {
                    text.append(' ');
                }
                // Floats print in Java's form, which Float.parseFloat reads back. For example,
                // strokes (1,2),(3,4) and (5,6) give "1.0,2.0 3.0,4.0;5.0,6.0".
                text.append(stroke[i]).append(',').append(stroke[i + 1]);
            }
        }
        return text.toString();
    }
}
