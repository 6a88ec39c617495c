/*
 * Abstract base for rows in a file list, where each row is either a group header or a file, told
 * apart by getType. The nested Comparators hold three orderings for those rows: by size, by MIME
 * type then name, and by creation date. Each comparator treats any pair that involves a header as
 * equal, and casts only file rows to PSFile to read their file info.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import java.util.Comparator;
import java.util.Date;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public abstract class FMRecyclerItem {
    /**
     * These two values are what getType returns, and the adapter uses them directly as
     * RecyclerView view types.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FILE = 1;

    public static class Comparators {
        public static Comparator<FMRecyclerItem> SIZE = new Comparator<FMRecyclerItem>() {
            @Override
            public int compare(FMRecyclerItem o1, FMRecyclerItem o2) {
                // A pair that includes a header returns 0, so the cast below only ever sees file
                // rows.
                if (o1.getType() == TYPE_HEADER || o2.getType() == TYPE_HEADER) return 0;

                PSFile f1 = (PSFile) o1;
                PSFile f2 = (PSFile) o2;

                // Ascending by size: sizes 300 and 100 give a positive result, so the larger
                // file goes later.
                return Long.compare(f1.getFileInfo().TotalSize, f2.getFileInfo().TotalSize);
            }
        };

        public static Comparator<FMRecyclerItem> TYPE = new Comparator<FMRecyclerItem>() {
            @Override
            public int compare(FMRecyclerItem o1, FMRecyclerItem o2) {
                if (o1.getType() == TYPE_HEADER || o2.getType() == TYPE_HEADER) return 0;

                PSFile f1 = (PSFile) o1;
                PSFile f2 = (PSFile) o2;

                // Splitting on "/" gives the major type and the subtype, so "image/png" and
                // "image/jpeg" tie on "image" and the subtype then puts jpeg first. A MIME type
                // with no slash leaves index 1 missing and throws ArrayIndexOutOfBoundsException.
                String[] m1 = f1.getFileInfo().MimeType.split("/");
                String[] m2 = f2.getFileInfo().MimeType.split("/");

                int result = m1[0].compareTo(m2[0]);
                if (result != 0) return result;

                result = m1[1].compareTo(m2[1]);
                if (result != 0) return result;

                // Files with the same full MIME type are ordered by their original name.
                return f1.getFileInfo().OriginName.compareTo(f2.getFileInfo().OriginName);
            }
        };

        public static Comparator<FMRecyclerItem> DATE = new Comparator<FMRecyclerItem>() {
            @Override
            public int compare(FMRecyclerItem o1, FMRecyclerItem o2) {
                if (o1.getType() == TYPE_HEADER || o2.getType() == TYPE_HEADER) return 0;

                PSFile f1 = (PSFile) o1;
                PSFile f2 = (PSFile) o2;

                // Both creation dates are parsed with the same ISO-style pattern, and the
                // ascending comparison puts the earlier file first.
                Date d1 = PSDateUtils.stringToDate(f1.getFileInfo().CreateDate, "yyyy-MM-dd'T'HH:mm:ss");
                Date d2 = PSDateUtils.stringToDate(f2.getFileInfo().CreateDate, "yyyy-MM-dd'T'HH:mm:ss");
                return d1.compareTo(d2);
            }
        };
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract int getType();
}
