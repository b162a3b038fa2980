package seltevo.billing.server;

/**
 * Вид ответа действия.
 */
public enum ActionResultContentType
{
    jsp
}
