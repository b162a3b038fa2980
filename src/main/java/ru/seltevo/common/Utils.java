/*
 * Small static helpers for digests, hex text, random IDs, blank checks and money formatting.
 */
package ru.seltevo.common;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utils
{
    /**
     * MD5 текста в заданной кодировке, в шестнадцатеричном виде.
     */
    public static String getDigest( String text, String charset )
    {
        try
        {
            // An unknown charset name becomes IllegalArgumentException. The result is always 32
            // lowercase hex digits, since MD5 yields 16 bytes.
            return bytesToHexString( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( charset ) ) );
        }
        catch( NoSuchAlgorithmException | UnsupportedEncodingException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    public static String bytesToHexString( byte[] bytes )
    {
        StringBuilder result = new StringBuilder( bytes.length * 2 );
        for( byte b : bytes )
        {
            // For a negative byte, %02x prints its unsigned value, so the bytes 0x0f and -1 give
            // 0fff.
            result.append( String.format( "%02x", b ) );
        }
        return result.toString();
    }

    public static String guid()
    {
        return UUID.randomUUID().toString();
    }

    public static boolean notBlankString( String value )
    {
        return value != null && !value.isBlank();
    }

    /**
     * Сумма с двумя знаками после запятой, для сообщений пользователю.
     */
    public static String formatBigDecimalSumm( BigDecimal summ )
    {
        // HALF_UP turns 2.345 into 2.35, and toPlainString prints 1E+3 as 1000.00 with no
        // exponent.
        return summ.setScale( 2, RoundingMode.HALF_UP ).toPlainString();
    }
}
