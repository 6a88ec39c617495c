package ru.zalmevia.mobile.patient.examination;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.models.PSChartData;

/**
 * Data of one examination: the monitor samples with the movement and reconnect marks (seconds of
 * the record), and the recorded heart sound file.
 */
public abstract class ExaminationData {

    public static class Monitor extends ExaminationData {
        public final List<PSChartData> data = new ArrayList<>();
        public final ArrayList<Float> movePoints = new ArrayList<>();
        public final ArrayList<Float> reconnectPoints = new ArrayList<>();
    }

    public static class Record extends ExaminationData {
        public final File record;

        public Record(File record) {
            this.record = record;
        }
    }
}
