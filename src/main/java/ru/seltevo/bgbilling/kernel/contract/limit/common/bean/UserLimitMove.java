/*
 * Immutable row of contract_limit_low as read by LimitManager.getUserLimitMove. time holds the
 * JDBC timestamp, so it keeps the time of day, and days and summ are copied from the row.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Понижение лимита абонентом: когда, на какую сумму и на сколько дней.
 */
public class UserLimitMove
{
    private final Date time;
    private final BigDecimal summ;
    private final int days;

    public UserLimitMove( Date time, BigDecimal summ, int days )
    {
        this.time = time;
        this.summ = summ;
        this.days = days;
    }

    public Date getTime()
    {
        return time;
    }

    public BigDecimal getSumm()
    {
        return summ;
    }

    public int getDays()
    {
        return days;
    }
}
