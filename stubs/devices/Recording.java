// Stand-in data for the fetal monitors (FetalMonitor and Snm250), which these machines lack: a simple model of a CTG
// recording from which the device stand-ins make their bytes. The fetal heart rate wanders around a slowly moving
// baseline, rises with each fetal movement, drops out for a moment of lost signal, falls a little after the peak of a
// contraction; the uterine activity has a contraction every four minutes; the heart sound beats at the heart rate.
package devices;

final class Recording {
    static final int SOUND_RATE = 4000;
    private static final double[] MOVEMENTS = {50, 170, 320, 470, 640, 760, 930, 1100};
    private static final double MOVEMENT_LENGTH = 6;
    private static final double CONTRACTION_PERIOD = 240;
    private static final double[] LOST_SIGNAL = {400, 403};

    /** The fetal heart rate at t seconds, in beats per minute; 0 while the signal is lost. */
    static double fhr(double t) {
        if (t >= LOST_SIGNAL[0] && t < LOST_SIGNAL[1]) return 0;
        double rate = 138 + 4 * Math.sin(2 * Math.PI * t / 900)
                + 3 * Math.sin(2 * Math.PI * t / 23) + 2 * Math.sin(2 * Math.PI * t / 7.3) + 1.5 * Math.sin(2 * Math.PI * t / 2.9);
        for (double start : MOVEMENTS) {
            rate += 22 * bell(t - start - 12, 9);
        }
        return rate - 12 * bell(t % CONTRACTION_PERIOD - 150, 14);
    }

    /** The uterine activity at t seconds, 0 to 100. */
    static double toco(double t) {
        return 12 + 3 * Math.sin(2 * Math.PI * t / 31) + 48 * bell(t % CONTRACTION_PERIOD - 120, 28);
    }

    /** Whether the fetus moves at t seconds. */
    static boolean moving(double t) {
        for (double start : MOVEMENTS) {
            if (t >= start && t < start + MOVEMENT_LENGTH) return true;
        }
        return false;
    }

    /**
     * The heart sound, 8-bit unsigned at SOUND_RATE, from sample `from` on: each beat two damped tones, the first
     * sound and a softer second one; silence while the signal is lost.
     */
    static byte[] sound(long from, int count) {
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            double t = (double) (from + i) / SOUND_RATE;
            double rate = fhr(t);
            double value = 0;
            if (rate > 0) {
                double period = 60 / rate;
                double phase = t % period;
                value = 90 * Math.exp(-phase / 0.015) * Math.sin(2 * Math.PI * 60 * phase);
                if (phase > 0.3 * period) {
                    double second = phase - 0.3 * period;
                    value += 50 * Math.exp(-second / 0.012) * Math.sin(2 * Math.PI * 80 * second);
                }
            }
            samples[i] = (byte) (128 + Math.round(value));
        }
        return samples;
    }

    private static double bell(double x, double width) {
        return Math.exp(-x * x / (2 * width * width));
    }

    private Recording() {
    }
}
