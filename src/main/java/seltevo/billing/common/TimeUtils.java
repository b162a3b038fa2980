package seltevo.billing.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils
{
    /**
     * Дата в виде dd.MM.yyyy; для null - null.
     */
    public static String formatDate( Calendar date )
    {
        return date == null ? null : new SimpleDateFormat( "dd.MM.yyyy" ).format( date.getTime() );
    }
}
