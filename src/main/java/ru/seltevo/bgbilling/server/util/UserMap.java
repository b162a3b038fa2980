/*
 * Loads every row of the users table into a new map keyed by id. The static map is replaced only
 * after the whole read succeeds, so a failed load keeps the previous map.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Пользователи сервера по ИД, загруженные из базы данных.
 */
public class UserMap
{
    private static Map<Integer, User> map = new HashMap<>();

    public static void initUserMap( Setup setup )
    {
        Map<Integer, User> users = new HashMap<>();
        try( Connection con = new ConnectionSet( setup ).getConnection();
             ResultSet rs = con.createStatement().executeQuery( "SELECT id, login, pswd FROM users" ) )
        {
            while( rs.next() )
            {
                // For a repeated id, the row read later wins.
                users.put( rs.getInt( 1 ), new User( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        map = users;
    }

    public static Map<Integer, User> getMap()
    {
        // Callers get the live map, not a copy.
        return map;
    }
}
