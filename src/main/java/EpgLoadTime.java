/*
 * Tracks when the next guide load for one source (a channel name and setting) should run. Callers
 * feed candidate guide end times through setMinEpgMaxStopTime and recording items through
 * setMinEpgMaxRecordingSchedule, and each keeps only the earliest value it sees. Recording items
 * are ignored until a guide end has been stored, so the reset and set calls must run in that
 * order. getNextSchedule takes the earlier of the two buffered times and uses it only if it lies
 * strictly between the last run and the next periodic run; otherwise it returns the periodic time.
 * Instances sort by that time in whole minutes, so the soonest load comes first.
 */
import java.io.Serializable;

class EpgLoadTime implements Comparable<EpgLoadTime>, Serializable {

    private static final long serialVersionUID = 7;

    /**
     * Thirty minutes in milliseconds (1000 * 60 * 30 = 1,800,000). The next load is placed this
     * far before the earliest guide end.
     */
    private static final long TIMEBUFFER_BEFORE_EPG_END = 1000 * 60 * 30;
    /**
     * Ten minutes in milliseconds (600,000). The next load is placed this far before the earliest
     * recording that reaches past the guide end.
     */
    private static final long TIMEBUFFER_BEFORE_EPG_END_RECORDING = 1000 * 60 * 10;

    public String m_channelName;
    public String m_setting;
    public long m_lastScheduled;

    private long m_nextPeriodicSchedule;

    /**
     * Long.MAX_VALUE means no guide end is stored yet. setMinEpgMaxRecordingSchedule tests the
     * start time against this value.
     */
    private long m_minEpgMaxStartTime = Long.MAX_VALUE;
    private long m_minEpgMaxStopTime = Long.MAX_VALUE;
    private String m_minEpgMaxChannelName = "";

    private long m_minEpgMaxRecordingScheduleStartTime = Long.MAX_VALUE;
    private ScheduleItem m_minEpgMaxRecordingSchedule = null;

    public EpgLoadTime(String channelName, String setting,
            long lastScheduled, long nextPeriodicSchedule) {

        m_channelName = channelName;
        m_setting = setting;
        m_lastScheduled = lastScheduled;
        m_nextPeriodicSchedule = nextPeriodicSchedule;
    }

    public int compareTo(EpgLoadTime anotherEpgLoadTime) {
        // Compares next load times in whole minutes. For example, 120 minus 90 gives 30, so the
        // other instance sorts first.
        return this.getNextScheduleInt() - anotherEpgLoadTime.getNextScheduleInt();
    }

    public void resetMinEpgMaxStopTime() {
        this.m_minEpgMaxStartTime = Long.MAX_VALUE;
        this.m_minEpgMaxStopTime = Long.MAX_VALUE;
        this.m_minEpgMaxChannelName = "";
    }

    public void setMinEpgMaxStopTime(long startTime, long stopTime, String channelName) {
        // Long.MIN_VALUE means there is no stop time and is skipped. Only a strictly smaller stop
        // replaces the stored one, so on a tie the first channel is kept.
        if (stopTime != Long.MIN_VALUE) {
            if (stopTime < this.m_minEpgMaxStopTime) {
                m_minEpgMaxStartTime = startTime;
                m_minEpgMaxStopTime = stopTime;
                m_minEpgMaxChannelName = channelName;
            }
        }
    }

    public long getMinEpgMaxStartTime() {
        return this.m_minEpgMaxStartTime;
    }

    public long getMinEpgMaxStopTime() {
        return this.m_minEpgMaxStopTime;
    }

    public String getMinEpgMaxChannelName() {
        return this.m_minEpgMaxChannelName;
    }

    public void setNextPeriodicSchedule(long p_nextPeriodicSchedule) {
        m_nextPeriodicSchedule = p_nextPeriodicSchedule;
    }

    public void resetMinEpgMaxRecordingSchedule() {
        m_minEpgMaxRecordingScheduleStartTime = Long.MAX_VALUE;
        m_minEpgMaxRecordingSchedule = null;
    }

    public void setMinEpgMaxRecordingSchedule(ScheduleItem schItem) {
        // Needs a stored guide end. Items that stop before that entry's start are skipped; of the
        // rest, the one with the earliest start is kept.
        if (m_minEpgMaxStartTime == Long.MAX_VALUE) {
            return;
        }
        if (schItem.getStop().getTime() < m_minEpgMaxStartTime) {
            return;
        }
        long schItemStartTime = schItem.getStart().getTime();
        if (schItemStartTime < m_minEpgMaxRecordingScheduleStartTime) {
            m_minEpgMaxRecordingScheduleStartTime = schItemStartTime;
            m_minEpgMaxRecordingSchedule = schItem;
        }
    }

    public long getMinEpgMaxRecordingScheduleStartTime() {
        return this.m_minEpgMaxRecordingScheduleStartTime;
    }

    public long getMinEpgMaxRecordingScheduleStopTime() {
        // Needs a stored schedule item. After a reset, or when no item qualified, the field is
        // null.
        return m_minEpgMaxRecordingSchedule.getStop().getTime();
    }

    public ScheduleItem getMinEpgMaxRecordingSchedule() {
        return this.m_minEpgMaxRecordingSchedule;
    }

    public long getNextSchedule() {
        long earliestEpgSchedule;

        // An unset field stays near Long.MAX_VALUE after the buffer is subtracted, so it never
        // wins the comparison. Example: guide stop 20:00 becomes 19:30 and recording start 19:35
        // becomes 19:25, so 19:25 is the earliest.
        long bufferedMinEpgMaxStopTime = m_minEpgMaxStopTime
                - TIMEBUFFER_BEFORE_EPG_END;
        long bufferedMinEpgMaxRecordingScheduleStartTime = m_minEpgMaxRecordingScheduleStartTime
                - TIMEBUFFER_BEFORE_EPG_END_RECORDING;
        if (bufferedMinEpgMaxStopTime < bufferedMinEpgMaxRecordingScheduleStartTime) {
            earliestEpgSchedule = bufferedMinEpgMaxStopTime;
        } else {
            earliestEpgSchedule = bufferedMinEpgMaxRecordingScheduleStartTime;
        }

        // With the last load at 18:00 and the periodic load at 21:00, 19:25 is returned. If the
        // periodic load is at 19:00, 19:00 is returned instead. A time at or before
        // m_lastScheduled also falls back to the periodic time.
        if ((earliestEpgSchedule < m_nextPeriodicSchedule)
                && (earliestEpgSchedule > m_lastScheduled)) {
            return earliestEpgSchedule;
        } else {
            return m_nextPeriodicSchedule;
        }

    }

    private int getNextScheduleInt() {
        // Milliseconds divided down to whole minutes, truncated and cast to int.
        return (int) (getNextSchedule() / 1000 / 60);
    }

    public static long getScheduleDueToRecording(long discoveredMaxEpgProgStartTime) {
        return (discoveredMaxEpgProgStartTime - TIMEBUFFER_BEFORE_EPG_END_RECORDING);
    }

    public boolean isScheduleDueToRecording(long scheduleTime) {
        // True only when scheduleTime exactly equals the recording-based time that getNextSchedule
        // computes, which shows that time came from the recording.
        return (scheduleTime == (m_minEpgMaxRecordingScheduleStartTime - TIMEBUFFER_BEFORE_EPG_END_RECORDING));
    }

}
