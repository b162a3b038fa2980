/*
 * Test helpers. resetDatabase rebuilds the tables through the ordinary Setup and ConnectionSet
 * path. request, session and response build Mockito mocks whose parameters and attributes are
 * backed by plain maps, so the test can read back attributes a servlet sets.
 */
package ru.seltevo.bgbilling;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * The test database (setup.properties of the test resources) and servlet requests over plain maps.
 */
public class TestSupport
{
    /** Recreates the tables of schema.sql with contract 1 (balance mode 1) and contract 2 (mode 2). */
    public static Connection resetDatabase()
        throws Exception
    {
        // Each call opens a new connection and returns it open for the test to use.
        Connection con = new ConnectionSet( Setup.getSetup() ).getConnection();
        // The script is sent in one execute call, so schema.sql must end with a semicolon or the
        // INSERT runs into its last statement. The path is relative to the working directory.
        con.createStatement().execute( "DROP TABLE IF EXISTS users, contract, contract_limit_low;"
            + Files.readString( Path.of( "schema.sql" ) )
            + "INSERT INTO contract (id, balance_limit, balance_mode) VALUES (1, 0, 1), (2, 0, 2)" );
        return con;
    }

    public static HttpServletRequest request( Map<String, String[]> params, HttpSession session )
    {
        HttpServletRequest request = mock( HttpServletRequest.class );
        when( request.getParameterValues( anyString() ) ).thenAnswer( i -> params.get( i.getArgument( 0 ) ) );
        // Only the first value of each parameter is returned, and a missing name gives null, as
        // the servlet API does; each value array must be non-empty.
        when( request.getParameter( anyString() ) ).thenAnswer( i -> params.containsKey( i.getArgument( 0 ) ) ? params.get( i.getArgument( 0 ) )[0] : null );
        Map<String, Object> attributes = new HashMap<>();
        // setAttribute and getAttribute share one map, so the servlet's dataMap copy and the
        // test's assertions see the same values.
        doAnswer( i -> attributes.put( i.getArgument( 0 ), i.getArgument( 1 ) ) ).when( request ).setAttribute( anyString(), any() );
        when( request.getAttribute( anyString() ) ).thenAnswer( i -> attributes.get( i.getArgument( 0 ) ) );
        when( request.getSession() ).thenReturn( session );
        return request;
    }

    public static HttpSession session()
    {
        HttpSession session = mock( HttpSession.class );
        Map<String, Object> attributes = new HashMap<>();
        doAnswer( i -> attributes.put( i.getArgument( 0 ), i.getArgument( 1 ) ) ).when( session ).setAttribute( anyString(), any() );
        when( session.getAttribute( anyString() ) ).thenAnswer( i -> attributes.get( i.getArgument( 0 ) ) );
        return session;
    }

    public static HttpServletResponse response( ByteArrayOutputStream body )
        throws Exception
    {
        HttpServletResponse response = mock( HttpServletResponse.class );
        // Written bytes collect in body; other response methods, such as sendError, keep Mockito's
        // do-nothing defaults.
        when( response.getOutputStream() ).thenReturn( new ServletOutputStream()
        {
            @Override
            public void write( int b )
            {
                body.write( b );
            }

            @Override
            public boolean isReady()
            {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener )
            {}
        } );
        return response;
    }
}
