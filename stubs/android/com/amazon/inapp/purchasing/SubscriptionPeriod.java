/*
 * Stand-in for the Amazon in-app purchasing SDK's SubscriptionPeriod: a start and an end date.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * Keeps and returns the start and end dates it was given.
 */
public class SubscriptionPeriod {
    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }
}
