package ru.seltevo.bgbilling.kernel.event;

import java.util.Arrays;

/**
 * Событие ядра; в журнал пишется имя события и его параметры.
 */
public abstract class Event
{
    private final Object[] params;

    protected Event( Object... params )
    {
        this.params = params;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + Arrays.toString( params );
    }
}
