/*
 * Opens one JDBC connection per instance on the first getConnection and returns that same object
 * afterwards. Each new instance opens its own connection, and an SQLException comes back as an
 * unchecked IllegalStateException.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Соединение с базой данных по настройкам db.url, db.user, db.pswd; открывается при первом обращении.
 */
public class ConnectionSet
{
    private final Setup setup;
    /**
     * Closing is left to the caller; this class never closes the connection.
     */
    private Connection connection;

    public ConnectionSet( Setup setup )
    {
        this.setup = setup;
    }

    public Connection getConnection()
    {
        try
        {
            if( connection == null )
            {
                connection = DriverManager.getConnection( setup.get( "db.url" ), setup.get( "db.user" ), setup.get( "db.pswd" ) );
            }
            return connection;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
