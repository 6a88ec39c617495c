package ru.zalmevia.mobile.patient.models;

/**
 * One sample of the fetal monitor: heart rate, uterine tone, the device battery level (0-4) and
 * the record time of the sample in seconds.
 */
public class PSChartData {
    public final int fhr;
    public final byte toco;
    public final float time;
    public final byte devicePower;

    public PSChartData(int fhr, byte toco, float time, byte devicePower) {
        this.fhr = fhr;
        this.toco = toco;
        this.time = time;
        this.devicePower = devicePower;
    }
}
