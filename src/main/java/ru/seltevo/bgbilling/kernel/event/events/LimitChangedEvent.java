/*
 * Event whose log text lists the contract ID and the new limit, both turned into strings at
 * construction.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Лимит договора изменился.
 */
public class LimitChangedEvent extends Event
{
    public LimitChangedEvent( int cid, BigDecimal limit )
    {
        super( "cid=" + cid, "limit=" + limit );
    }
}
