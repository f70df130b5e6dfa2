package com.fendario.print.wrapper;

import java.util.Date;

/**
 * Start and end time of one print call: the start is taken when it is created, the end when the
 * result is built.
 */
public class TimeStamp {
    private final Date start = new Date();
    private Date end;

    /**
     * Records the end time.
     *
     * @return this time stamp
     */
    TimeStamp build() {
        end = new Date();
        return this;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
