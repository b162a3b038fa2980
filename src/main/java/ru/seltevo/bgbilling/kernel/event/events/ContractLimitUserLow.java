package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Абонент понизил лимит договора на summ на days дней.
 */
public class ContractLimitUserLow extends Event
{
    public ContractLimitUserLow( int userId, int cid, BigDecimal summ, int days )
    {
        super( "userId=" + userId, "cid=" + cid, "summ=" + summ, "days=" + days );
    }
}
