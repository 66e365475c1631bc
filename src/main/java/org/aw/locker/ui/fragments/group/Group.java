/*
 * Holds one scheduled group: its name, start and end time strings, enabled flag and per-day flags.
 * It is stored as JSON in preferences and passed between screens as a Serializable bundle
 * argument. Each time setter also parses its string into an hour and minute pair stored beside it.
 */
package org.aw.locker.ui.fragments.group;

import java.io.Serializable;
import java.util.Arrays;

public class Group implements Serializable {
    String name;
    String startTime;
    String endTime;
    /**
     * Two-element [hour, minute] arrays filled by parseTime; only setStartTime and setEndTime
     * refresh them, so assigning the string fields directly leaves them stale.
     */
    int[] startTimeParts;
    int[] endTimeParts;
    boolean enabled;
    /**
     * The setter stores the caller's array reference, so later writes to that array show up here;
     * the seeded groups use seven flags.
     */
    boolean activeDays[];


    public boolean[] getActiveDays() {
        return activeDays;
    }

    public void setActiveDays(boolean[] activeDays) {
        this.activeDays = activeDays;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
        endTimeParts = parseTime(endTime);
    }

    public String getEndTime() {
        return endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
        startTimeParts = parseTime(startTime);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keeps the text before the first space and splits it on ':' into hour and minute, so "10:00
     * pm" gives [10, 0] and the am/pm suffix never shifts the hour. Null or empty input gives [0,
     * 0]. Malformed input only prints the exception and returns what was filled so far; for
     * example "7" sets result[0] to 7, then fails on splits[1], giving [7, 0].
     */
    int[] parseTime(String time) {
        int[] result = new int[2];
        if (time == null) return result;
        try {
            if (time.length() <= 0) {
                return result;
            }
            String temp[] = time.split(" ");
            time = temp[0];
            String splits[] = time.split(":");
            result[0] = Integer.valueOf(splits[0]);
            result[1] = Integer.valueOf(splits[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return "GroupOBJ{" +
                "groupName='" + name+ '\'' +
                ", startTime='" + startTime + '\'' +
                ", arrStartTime=" + Arrays.toString(startTimeParts) +
                ", endTime='" + endTime + '\'' +
                ", arrEndTime=" + Arrays.toString(endTimeParts) +
                ", isEnable=" + enabled +
                ", activeDay=" + Arrays.toString(activeDays) +'}';
    }

}
