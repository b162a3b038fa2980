/*
 * Message-only BGException; LimitManager throws it for malformed limit settings.
 */
package ru.seltevo.bgbilling.common;

/**
 * Сообщение для страницы пользователя.
 */
public class BGMessageException extends BGException
{
    public BGMessageException( String message )
    {
        super( message );
    }
}
