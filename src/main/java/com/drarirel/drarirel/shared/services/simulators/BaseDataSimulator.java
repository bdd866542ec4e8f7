/*
 * Supplies random int, double and long helpers to simulator subclasses, each call creating a fresh
 * Random.
 */
package com.drarirel.drarirel.shared.services.simulators;

import java.util.Random;

public class BaseDataSimulator {

    protected int randomInt(int min, int max) {
        // Inclusive on both ends, so randomInt(0, 1) returns 0 or 1.
        return new Random().nextInt((max - min) + 1) + min;
    }

    protected double randomDouble(double min, double max) {
        Random r = new Random();
        return min + (max - min) * r.nextDouble();
    }

    protected long randomLong(long min, long max) {
        Random r = new Random();
        return min + (long)(r.nextDouble() * (max - min));
    }
}
