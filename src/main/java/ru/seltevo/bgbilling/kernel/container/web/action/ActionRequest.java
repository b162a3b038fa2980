/*
 * Typed readers over the servlet request's parameters.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

/**
 * Параметры запроса; для отсутствующего или нечитаемого значения - значение по умолчанию.
 */
public class ActionRequest
{
    private final HttpServletRequest request;

    public ActionRequest( HttpServletRequest request )
    {
        this.request = request;
    }

    public String get( String name )
    {
        return request.getParameter( name );
    }

    public int getInt( String name, int defaultValue )
    {
        try
        {
            // Catching RuntimeException covers both a missing parameter (trim on null) and bad
            // digits; " 42 " gives 42, while "4x" gives the default.
            return Integer.parseInt( get( name ).trim() );
        }
        catch( RuntimeException e )
        {
            return defaultValue;
        }
    }

    public BigDecimal getBigDecimal( String name, BigDecimal defaultValue )
    {
        try
        {
            // A decimal comma is accepted, so "12,50" becomes 12.50; empty or missing text falls
            // back to the default.
            return new BigDecimal( get( name ).trim().replace( ',', '.' ) );
        }
        catch( RuntimeException e )
        {
            return defaultValue;
        }
    }
}
