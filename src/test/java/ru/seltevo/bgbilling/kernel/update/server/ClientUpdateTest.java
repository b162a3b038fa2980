/*
 * Tests the ClientUpdate servlet against a freshly reset database holding one user. A POST with a
 * user name and password returns lines with the auth result, a version hash and one name/hash line
 * per library. A POST with libName values returns a binary stream of the matching library
 * contents. JARS holds the names and bytes the test expects to be served. One servlet instance is
 * shared by both tests and initialised once, after the user row exists.
 */
package ru.seltevo.bgbilling.kernel.update.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.TestSupport;

class ClientUpdateTest
{
    static final Map<String, byte[]> JARS = Map.of( "kernel", "kernel classes".getBytes(), "common-util", "common utilities".getBytes() );

    static ClientUpdate servlet = new ClientUpdate();

    @BeforeAll
    static void init()
        throws Exception
    {
        Connection con = TestSupport.resetDatabase();
        // The password is stored as the database MD5 of 'secret', which the first test logs in
        // with.
        con.createStatement().executeUpdate( "INSERT INTO users (id, login, pswd) VALUES (1, 'admin', MD5('secret'))" );
        servlet.init();
    }

    static String hash( String lib )
        throws Exception
    {
        // Uses the servlet's own SHA-256 hex helper on the expected bytes, so the expected hashes
        // match its output format.
        return ClientUpdate.sha256Hex( new ByteArrayInputStream( JARS.get( lib ) ) );
    }

    static byte[] post( Map<String, String[]> params )
        throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        servlet.doPost( TestSupport.request( params, null ), TestSupport.response( body ) );
        return body.toByteArray();
    }

    @Test
    void authenticatedUserGetsVersionAndLibraries()
        throws Exception
    {
        // The version is the SHA-256 of the library hashes joined with common-util first and
        // kernel second.
        String version = ClientUpdate.sha256Hex( new ByteArrayInputStream( (hash( "common-util" ) + hash( "kernel" )).getBytes() ) );
        String[] lines = new String( post( Map.of( "userName", new String[] { "admin" }, "userPassword", new String[] { "secret" } ) ), "UTF-8" ).split( "\n" );
        assertEquals( "auth=Ok", lines[0] );
        assertEquals( "version=" + version, lines[1] );
        // The two lib lines are compared as a set because their order is not checked.
        assertEquals( Set.of( "lib=kernel\t" + hash( "kernel" ), "lib=common-util\t" + hash( "common-util" ) ), Set.of( lines[2], lines[3] ) );

        // A wrong password and an unknown user both get the same single error line, with no
        // version or libraries.
        assertEquals( "auth=Error\n", new String( post( Map.of( "userName", new String[] { "admin" }, "userPassword", new String[] { "wrong" } ) ) ) );
        assertEquals( "auth=Error\n", new String( post( Map.of( "userName", new String[] { "nobody" }, "userPassword", new String[] { "secret" } ) ) ) );
    }

    @Test
    void libNamesGetFoundJarsInRequestOrder()
        throws Exception
    {
        // The unknown name must be skipped without an error, and the found libraries must come
        // back in the order they were requested.
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( post( Map.of( "libName", new String[] { "kernel", "unknown", "common-util" } ) ) ) );
        for( String lib : new String[] { "kernel", "common-util" } )
        {
            // Each record is a name and then a hash, each preceded by one unsigned length byte,
            // followed by an 8-byte content length and the content bytes.
            assertEquals( lib, new String( in.readNBytes( in.readUnsignedByte() ) ) );
            assertEquals( hash( lib ), new String( in.readNBytes( in.readUnsignedByte() ) ) );
            byte[] contents = in.readNBytes( (int)in.readLong() );
            assertArrayEquals( JARS.get( lib ), contents );
        }
        // No bytes follow the last record.
        assertEquals( -1, in.read() );
    }
}
