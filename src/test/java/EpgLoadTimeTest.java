import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Tests of EpgLoadTime: when the next EPG reload runs.
 */
class EpgLoadTimeTest
{
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * Rounded down to a whole minute, since next reloads are compared to the minute.
	 */
	private final long m_now = (System.currentTimeMillis() / MINUTE) * MINUTE;

	@Test
	void nextReloadIsPeriodicUnlessGuideRunsOut()
	{
		// Last run an hour ago, next periodic reload in six hours.
		EpgLoadTime loadTime = new EpgLoadTime("", "", m_now - HOUR, m_now + 6 * HOUR);
		assertEquals(m_now + 6 * HOUR, loadTime.getNextSchedule());

		// guide data ending within the period brings the reload forward to 30 minutes before its end
		loadTime.setMinEpgMaxStopTime(m_now + HOUR, m_now + 2 * HOUR, "News");
		// The guide ends at +2 hours, and 30 minutes before that is +90 minutes, ahead of the
		// periodic +6 hours.
		assertEquals(m_now + 90 * MINUTE, loadTime.getNextSchedule());
	}

	@Test
	void earliestGuideEndCounts()
	{
		EpgLoadTime loadTime = new EpgLoadTime("", "", m_now - HOUR, m_now + 6 * HOUR);
		loadTime.setMinEpgMaxStopTime(m_now + HOUR, m_now + 3 * HOUR, "Later");
		loadTime.setMinEpgMaxStopTime(m_now, m_now + 2 * HOUR, "Sooner");
		loadTime.setMinEpgMaxStopTime(m_now + HOUR, m_now + 4 * HOUR, "Latest");
		// A channel with no guide data, stop Long.MIN_VALUE, does not count as the earliest end.
		loadTime.setMinEpgMaxStopTime(m_now, Long.MIN_VALUE, "Empty");
		assertEquals("Sooner", loadTime.getMinEpgMaxChannelName());
		assertEquals(m_now + 90 * MINUTE, loadTime.getNextSchedule());

		loadTime.resetMinEpgMaxStopTime();
		assertEquals(m_now + 6 * HOUR, loadTime.getNextSchedule());
	}

	@Test
	void earlierTimeOnlyBetweenLastRunAndPeriodicTime()
	{
		// guide ends after the periodic time
		EpgLoadTime late = new EpgLoadTime("", "", m_now - HOUR, m_now + HOUR);
		late.setMinEpgMaxStopTime(m_now, m_now + 2 * HOUR, "News");
		// +2 hours minus 30 minutes is +90 minutes, later than the periodic +1 hour, so the
		// periodic time stays.
		assertEquals(m_now + HOUR, late.getNextSchedule());

		// the earlier time has already been run
		EpgLoadTime done = new EpgLoadTime("", "", m_now + 90 * MINUTE, m_now + 6 * HOUR);
		done.setMinEpgMaxStopTime(m_now, m_now + 2 * HOUR, "News");
		// The earlier time of +90 minutes is not after the last run at +90 minutes, so it is
		// dropped.
		assertEquals(m_now + 6 * HOUR, done.getNextSchedule());
	}

	@Test
	void recordingNearGuideEndBringsReloadForward()
	{
		EpgLoadTime loadTime = new EpgLoadTime("", "", m_now - HOUR, m_now + 6 * HOUR);
		// the guide's last item runs from +1h to +2h
		loadTime.setMinEpgMaxStopTime(m_now + HOUR, m_now + 2 * HOUR, "News");

		// a recording that ends before the guide's last item starts does not count
		loadTime.setMinEpgMaxRecordingSchedule(new ScheduleItem("Early", "News", new Date(m_now + 10 * MINUTE), 30, ScheduleItem.ONCE));
		// Early ends at +40 minutes, before the last guide item starts at +1 hour.
		assertNull(loadTime.getMinEpgMaxRecordingSchedule());

		ScheduleItem recording = new ScheduleItem("Film", "News", new Date(m_now + 85 * MINUTE), 60, ScheduleItem.ONCE);
		loadTime.setMinEpgMaxRecordingSchedule(recording);
		assertSame(recording, loadTime.getMinEpgMaxRecordingSchedule());
		// The reload comes 10 minutes before the recording's +85 minute start, at +75 minutes,
		// ahead of the guide's +90 minutes.
		assertEquals(m_now + 75 * MINUTE, loadTime.getNextSchedule());
		assertTrue(loadTime.isScheduleDueToRecording(loadTime.getNextSchedule()));
		assertEquals(m_now + 75 * MINUTE, EpgLoadTime.getScheduleDueToRecording(recording.getStart().getTime()));

		// with no guide data a recording is not taken
		EpgLoadTime noGuide = new EpgLoadTime("", "", m_now - HOUR, m_now + 6 * HOUR);
		noGuide.setMinEpgMaxRecordingSchedule(recording);
		assertNull(noGuide.getMinEpgMaxRecordingSchedule());
	}

	@Test
	void instancesOrderByNextReloadToTheMinute()
	{
		EpgLoadTime sooner = new EpgLoadTime("A", "", m_now - HOUR, m_now + 2 * HOUR);
		EpgLoadTime later = new EpgLoadTime("B", "", m_now - HOUR, m_now + 3 * HOUR);
		assertTrue(sooner.compareTo(later) < 0);
		assertTrue(later.compareTo(sooner) > 0);

		// the guide's end makes the later one the sooner one
		later.setMinEpgMaxStopTime(m_now, m_now + HOUR, "B");
		assertTrue(later.compareTo(sooner) < 0);

		EpgLoadTime sameMinute = new EpgLoadTime("C", "", m_now - HOUR, m_now + 2 * HOUR + 30 * 1000);
		// The two periodic times are 30 seconds apart in the same minute, so they compare equal.
		assertEquals(0, sooner.compareTo(sameMinute));
	}
}
