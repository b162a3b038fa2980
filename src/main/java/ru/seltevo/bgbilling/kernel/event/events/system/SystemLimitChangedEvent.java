/*
 * Same parameters as LimitChangedEvent but a separate class, so its log text starts with
 * SystemLimitChangedEvent instead.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Системное событие изменения лимита договора.
 */
public class SystemLimitChangedEvent extends Event
{
    public SystemLimitChangedEvent( int cid, BigDecimal limit )
    {
        super( "cid=" + cid, "limit=" + limit );
    }
}
