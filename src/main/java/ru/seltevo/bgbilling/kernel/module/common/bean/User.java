/*
 * Immutable user that UserMap builds from the id, login and pswd columns of the users table and
 * stores under its id.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

public class User
{
    private final int id;
    private final String login;
    /** Хеш пароля (Utils.getDigest). */
    private final String password;

    public User( int id, String login, String password )
    {
        this.id = id;
        this.login = login;
        this.password = password;
    }

    public int getId()
    {
        return id;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }
}
