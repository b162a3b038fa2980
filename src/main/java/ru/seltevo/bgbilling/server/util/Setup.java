/*
 * Lazily loads setup.properties once into a process-wide instance. get returns null for unset
 * keys, and set changes only the in-memory copy, never the file.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Настройки сервера: файл setup.properties с системного classpath (домашний каталог сервера).
 */
public class Setup
{
    private static Setup setup;

    private final Properties properties = new Properties();

    private Setup()
    {
        try( InputStream is = ClassLoader.getSystemResourceAsStream( "setup.properties" ) )
        {
            // A missing resource passes null to load, which throws NullPointerException and leaves
            // the instance unset, so the next getSetup call tries again.
            properties.load( is );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    public static synchronized Setup getSetup()
    {
        if( setup == null )
        {
            setup = new Setup();
        }
        return setup;
    }

    public String get( String key )
    {
        return properties.getProperty( key );
    }

    public void set( String key, String value )
    {
        properties.setProperty( key, value );
    }
}
