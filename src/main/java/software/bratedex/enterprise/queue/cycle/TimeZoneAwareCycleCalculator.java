/*
 * Computes Chronicle Queue daily cycle numbers so cycles follow a given time zone, by shifting the
 * caller's offset by the zone's UTC offset before delegating to the RollCycle. The offset is
 * cached and recomputed only when the clock passes a scheduled time, roughly a day ahead, or goes
 * backwards. When the DST status at the scheduled time differs from a day earlier, the schedule is
 * walked back hour by hour to the first instant of the new period. State is kept across calls in
 * mutable fields.
 */
package software.bratedex.enterprise.queue.cycle;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneRules;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.core.time.TimeProvider;
import net.openhft.chronicle.queue.CycleCalculator;
import net.openhft.chronicle.queue.RollCycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TimeZoneAwareCycleCalculator implements CycleCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneAwareCycleCalculator.class);

    /**
     * Read once at class load, so later changes to the logger level do not affect the debug output
     * here.
     */
    private static final boolean DEBUG_ENABLED = LOGGER.isDebugEnabled();

    private static final long MILLIS_IN_ONE_HOUR = TimeUnit.HOURS.toMillis(1);

    private final ZoneId zoneId;
    private final OffsetCalculator offsetCalculator;

    private final ZoneRules zoneRules;
    /**
     * All three start at zero, so the first call at any non-negative time computes the offset.
     */
    private long nextZoneOffsetCalculationTimeInUtcMillis;
    private long lastCalculatedZoneOffsetFromUtcInSeconds;
    private long lastCycleQueryUtcMillis;

    public TimeZoneAwareCycleCalculator(final ZoneId zoneId) {
        this(zoneId, TimeZoneAwareCycleCalculator::getCurrentOffsetSeconds);
    }

    /**
     * Takes any offset source; the public constructor passes getCurrentOffsetSeconds.
     */
    TimeZoneAwareCycleCalculator(final ZoneId zoneId, final OffsetCalculator offsetCalculator) {
        this.zoneId = zoneId;
        this.offsetCalculator = offsetCalculator;
        this.zoneRules = zoneId.getRules();
    }

    @Override
    public int currentCycle(final RollCycle rollCycle, final TimeProvider timeProvider, final long offsetMillis) {
        if (rollCycle.length() != TimeUnit.DAYS.toMillis(1)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " only supports daily cycles");
        }

        final long utcMillis = timeProvider.currentTimeMillis();

        // A clock that moved backwards gets a fresh offset, and the schedule is zeroed so the next
        // forward call recalculates and reschedules.
        if (utcMillis < lastCycleQueryUtcMillis) {
            lastCalculatedZoneOffsetFromUtcInSeconds = offsetCalculator.calculateCurrentOffsetSeconds(utcMillis, zoneId);
            nextZoneOffsetCalculationTimeInUtcMillis = 0;
        } else if (utcMillis >= nextZoneOffsetCalculationTimeInUtcMillis) {
            lastCalculatedZoneOffsetFromUtcInSeconds = offsetCalculator.calculateCurrentOffsetSeconds(utcMillis, zoneId);
            if (DEBUG_ENABLED) {
                LOGGER.debug("Calculated zone offset {}s for {} at UTC timestamp {}", lastCalculatedZoneOffsetFromUtcInSeconds, zoneId, Instant.ofEpochMilli(utcMillis));
            }
            // One day ahead, floored to the UTC hour; e.g. a call at 10:25 UTC schedules the next
            // check for 10:00 UTC the following day.
            nextZoneOffsetCalculationTimeInUtcMillis = utcMillis + TimeUnit.DAYS.toMillis(1) - (utcMillis % MILLIS_IN_ONE_HOUR);

            // if the next check falls in a different DST period, step back hourly to find when the period changes
            Instant utcInstantOfNextCheck = Instant.ofEpochMilli(nextZoneOffsetCalculationTimeInUtcMillis);
            // Both helpers compare the DST flag at the scheduled instant with the flag 24 hours
            // earlier, so this triggers only when a transition lies in that day.
            if (aboutToEnterDaylightSavings(utcInstantOfNextCheck) || aboutToLeaveDaylightSavings(utcInstantOfNextCheck)) {
                boolean aboutToEnterDaylightSavings = aboutToEnterDaylightSavings(utcInstantOfNextCheck);
                Instant instantInDaylightSavings = utcInstantOfNextCheck;
                if (DEBUG_ENABLED) {
                    LOGGER.debug("Next check at {} is in different DST period, determining when to recalculate offset", utcInstantOfNextCheck);
                }
                // Steps back an hour at a time while the instant still shares the scheduled
                // instant's DST status, ending on the last hour before the transition.
                do {
                    utcInstantOfNextCheck = Instant.ofEpochMilli(utcInstantOfNextCheck.toEpochMilli() - MILLIS_IN_ONE_HOUR);
                    if (DEBUG_ENABLED) {
                        LOGGER.debug("Checking whether {} is in DST period for {}", utcInstantOfNextCheck, zoneId);
                        LOGGER.debug("Checking {} in DST: {}, against {} in DST: {}",
                                utcInstantOfNextCheck,
                                zoneRules.isDaylightSavings(utcInstantOfNextCheck),
                                instantInDaylightSavings,
                                zoneRules.isDaylightSavings(instantInDaylightSavings));
                    }
                } while (zoneRules.isDaylightSavings(utcInstantOfNextCheck) == aboutToEnterDaylightSavings);
                // Moving one hour forward lands on the first hourly instant of the new period,
                // which becomes the next recalculation time.
                utcInstantOfNextCheck = utcInstantOfNextCheck.plus(1, ChronoUnit.HOURS);
                nextZoneOffsetCalculationTimeInUtcMillis = utcInstantOfNextCheck.toEpochMilli();
                if (DEBUG_ENABLED) {
                    LOGGER.debug("Handled DST period. Calculated zone offset {}s for {} at UTC timestamp {}", lastCalculatedZoneOffsetFromUtcInSeconds, zoneId, Instant.ofEpochMilli(utcMillis));
                    LOGGER.debug("Next DST offset check at {} UTC", utcInstantOfNextCheck);
                }
            }
        }
        lastCycleQueryUtcMillis = utcMillis;

        // The zone offset is converted to milliseconds and subtracted from the caller's offset;
        // e.g. an offset of 3600 s with offsetMillis 0 passes -3,600,000 to the RollCycle.
        final long offsetAdjustedForTimeZone = offsetMillis - (lastCalculatedZoneOffsetFromUtcInSeconds * 1000L);

        return rollCycle.current(timeProvider, offsetAdjustedForTimeZone);
    }

    private boolean aboutToLeaveDaylightSavings(final Instant utcInstantOfNextCheck) {
        return !zoneRules.isDaylightSavings(utcInstantOfNextCheck) && zoneRules.isDaylightSavings(utcInstantOfNextCheck.minus(1, ChronoUnit.DAYS));
    }

    private boolean aboutToEnterDaylightSavings(final Instant utcInstantOfNextCheck) {
        return zoneRules.isDaylightSavings(utcInstantOfNextCheck) && !zoneRules.isDaylightSavings(utcInstantOfNextCheck.minus(1, ChronoUnit.DAYS));
    }

    /**
     * Returns the zone's total UTC offset in seconds at the given instant, including any DST
     * shift.
     */
    static int getCurrentOffsetSeconds(final long utcMillis, final ZoneId zoneId) {
        return zoneId.getRules().getOffset(Instant.ofEpochMilli(utcMillis)).getTotalSeconds();
    }

    interface OffsetCalculator {
        int calculateCurrentOffsetSeconds(final long utcMillis, final ZoneId zoneId);
    }
}
