/*
 * Models one animated wind particle that respawns at a random on-screen point, fades in and out
 * over its lifetime, and draws a tail whose length depends on speed.
 */
package ru.calveria.cartography;

import java.util.Random;

class WindDrift {
    private static final float TAIL_RATIO = 3f;
    static final float MAX_TAIL_DP = 57; // upper bound of tailLength, in dp

    float x, y;
    private float age, lifetime, brightness, tailSeconds;

    WindDrift(Random random, int width, int height) {
        spawn(random, width, height);
        // A random starting age spreads a fresh batch across the phases of the lifecycle. A
        // negative age is a delay during which opacity() stays 0.
        age += random.nextFloat() * (lifetime - age);
    }

    private void spawn(Random random, int width, int height) {
        x = random.nextFloat() * width;
        y = random.nextFloat() * height;
        lifetime = 2.8f + random.nextFloat() * 4f;
        age = -(.12f + random.nextFloat() * .85f);
        brightness = .68f + random.nextFloat() * .30f;
        tailSeconds = .585f + random.nextFloat() * 1.17f;
    }

    void tick(float deltaSeconds, Random random, int width, int height, float density) {
        float margin = 59 * density;
        if (age >= lifetime || x < -margin || x > width + margin || y < -margin || y > height + margin) {
            spawn(random, width, height);
        } else {
            age = Math.min(lifetime, age + deltaSeconds);
        }
    }

    float opacity() {
        // Smoothstep of a ramp that rises over the first 0.65 s and falls over the last 0.9 s.
        float ramp = Math.max(0, Math.min(1, Math.min(age / .65f, (lifetime - age) / .9f)));
        return brightness * ramp * ramp * (3 - 2 * ramp);
    }

    static float pixelsPerSecond(double speed, float density) {
        return (float) (speed * TAIL_RATIO * density);
    }

    float tailLength(float speed, float density) {
        // Speed in px/s times tailSeconds, clamped to 3–57 dp: at density 2, 150 px/s for 1 s is
        // capped at 114 px.
        return Math.min(MAX_TAIL_DP * density, Math.max(TAIL_RATIO * density, speed * tailSeconds));
    }
}
