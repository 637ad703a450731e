/*
 * Holds a save slot's names, an int array and a timestamp, and setTime keeps the timestamp's
 * display text in step with it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class ScoreRecord {
    public final int slot;
    public String mapName;
    public String sceneryName;
    public String tileSetName;
    public int[] thumbnail;
    private String timeText;
    private long time;

    public ScoreRecord(int id,
                       int[] values, long time, String title, String detail, String note) {
        this.slot = id;
        this.thumbnail = values;
        this.mapName = title;
        this.sceneryName = detail;
        this.tileSetName = note;
        this.setTime(time);
    }

    public final void setTime(long l) {
        this.time = l;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        // Uses Calendar fields 2, 5, 11 and 12 (month, day, hour of day, minute) in the default
        // time zone; the month is zero-based, hence the +1, and only hour and minute are
        // zero-padded, as in "3/5 09:07".
        this.timeText = (new StringBuffer(String.valueOf(calendar.get(2) + 1)))
            .append("/").append(calendar.get(5)).append(" ").append(calendar.get(11) < 10 ? "0" : "")
            .append(calendar.get(11)).append(":").append(calendar.get(12) < 10 ? "0" : "")
            .append(calendar.get(12)).toString();
    }

    public final long getTime() {
        return this.time;
    }

    public final String getTimeText() {
        return this.timeText;
    }
}
