package ru.seltevo.bgbilling.kernel.update.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

/**
 * Обновление клиента. Отдаёт список jar-файлов клиента с их хешами и сами файлы.
 * <br><br>
 * Клиент обращается к сервлету с параметрами:<br>
 * <UL><LI><I>userName</I> - имя пользователя
 * <LI><I>userPassword</I> - пароль пользователя
 * <LI><I>libName</I> - имя библиотеки для загрузки, может указываться несколько раз. Аутентификация пользователя при этом не производится.
 * </UL>
 * Без <I>libName</I> ответ текстовый: строка auth=Ok или auth=Error, при успешной аутентификации
 * также строка version=... и строки lib=имя, табуляция, хеш.
 * <br>С <I>libName</I> ответ содержит бинарные данные запрошенных файлов.
 */

@WebServlet( name = "ClientUpdate", urlPatterns = { "/clientUpdate/*" } )
public class ClientUpdate extends HttpServlet
{
    /** Алгоритм получения хеша. */
    private static final String SHA_256 = "SHA-256";
    /** Размер буфера для чтения файлов. */
    private static final int STREAM_BUFFER_LENGTH = 1024;
    /** Информация о библиотеках. */
    private Map<String, LibInfo> libInfos = null;

    // Builds the library list and client version once, before any request is served.
    @Override
    public void init() throws ServletException {
		super.init();

		// инициализация данных клиента
        getCurrentLibInfo();

        // Инициализация пользователей
        UserMap.initUserMap( Setup.getSetup() );
	}

	/**
     * Обработчик запроса GET.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        // GET and POST produce the same response.
        doPost( request, response );
    }

    /**
	 * Обработчик запроса POST.
	 */
    @Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
	    throws ServletException, IOException
	{
	    // The libName parameter selects the binary branch; its absence selects the text branch.
	    final String[] libNames = request.getParameterValues( "libName" );

        if( libNames == null )
        {
            String userName = request.getParameter( "userName" );
            String userPassword = request.getParameter( "userPassword" );
            // The password is digested with Utils.getDigest and then compared with
            // user.getPassword() in that form.
            if( userPassword != null )
            	userPassword = Utils.getDigest( userPassword, "UTF-8" );

            String auth = "Error";

            for( User user : UserMap.getMap().values() )
            {
                // Users with an ID of 0 or less are skipped.
                if( user.getId() > 0 )
                {
                    if( user.getLogin().equals( userName ) && user.getPassword().equals( userPassword ) )
                    {
                        auth = "Ok";
                        break;
                    }
                }
            }

            response.setContentType( "text/plain;charset=UTF-8" );

            OutputStreamWriter writer = new OutputStreamWriter( response.getOutputStream(), "UTF-8" );

            writer.write( "auth=" + auth + "\n" );

            // The version and library list are written only after a login match.
            if( "Ok".equals( auth ) )
            {
                writer.write( "version=" + Setup.getSetup().get( "bg.client.version" ) + "\n" );

                for( LibInfo libInfo : libInfos.values() )
                {
                    writer.write( "lib=" + libInfo.getName() + "\t" + libInfo.getHash() + "\n" );
                }
            }

            writer.flush();
            writer.close();
        }
        else
        {
            response.setContentType( "application/octet-stream" );
            OutputStream outputStream = response.getOutputStream();

            // Unknown names are skipped, so the stream holds records only for names that were
            // found, in request order.
            for( String libName : libNames )
            {
                if( libInfos.containsKey( libName ) )
                {
                    LibInfo libInfo = libInfos.get( libName );
	                byte[] bytes;

                    // Record layout: one length byte and the name bytes, one length byte and the
                    // hash bytes, 8 bytes of file length, then the file contents. write(int) emits
                    // only the low 8 bits of the length.
                    bytes = libName.getBytes( "UTF-8" );
                    outputStream.write( bytes.length );
                    outputStream.write( bytes );

	                bytes = libInfo.getHash().getBytes( "UTF-8" );
                    outputStream.write( bytes.length );
                    outputStream.write( bytes );

	                // The reader needs the file length to know where the file contents end, because
	                // records follow one another with no separator.
	                outputStream.write( longToBytes( libInfo.getFile().length() ) );

                    int read;

                    bytes = new byte[ STREAM_BUFFER_LENGTH ];
                    try( FileInputStream fileInputStream = new FileInputStream( libInfo.getFile() ) )
                    {
	                    while( (read = fileInputStream.read( bytes )) > -1 )
	                    {
                            outputStream.write( bytes, 0, read );
                        }
                    }
                }
            }

            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * Преобразует long к массиву байт.
     * @param x Преобразуемое число.
     * @return Массив байт, содержащий представление числа.
     */
    private byte[] longToBytes( long x )
    {
        // ByteBuffer is big-endian by default. Example: 1024 becomes 00 00 00 00 00 00 04 00.
        ByteBuffer buffer = ByteBuffer.allocate( Long.BYTES );
        buffer.putLong( x );
        return buffer.array();
    }

    /**
     * Инициализирует список библиотек клиента.
     * <br>Составляет список всех jar файлов и подсчитывает хеши.
     * @return Список информации о библиотеках клиента.
     */
    private Map<String, LibInfo> getCurrentLibInfo()
    {
	    // The null check makes repeated calls reuse the first scan.
	    if( libInfos == null )
        {
            libInfos = new HashMap<>();

	        URI clientJars = null;
	        try
	        {
		        // client.jars must be a directory on the system classpath. It is scanned one level
		        // deep: each subdirectory's files become libraries.
		        clientJars = ClassLoader.getSystemResource( "client.jars" ).toURI();
		        System.out.println( "clientJars=" + clientJars );
	        }
	        catch( Exception e )
	        {
		        e.printStackTrace();
		        // If the resource is missing, the map stays empty and bg.client.version is not
		        // set.
		        return libInfos;
	        }

	        File libsDir = new File( clientJars );
	        if( libsDir.exists() && libsDir.isDirectory() )
	        {
                List<LibInfo> list = new ArrayList<>();
                for( File libDir : libsDir.listFiles() )
                {
	                if( libDir.isDirectory() )
	                {
		                for( File libFile : libDir.listFiles() )
		                {
			                LibInfo libInfo = new LibInfo();
			                libInfo.setFile( libFile );
			                libInfo.setName( getLibName( libFile.getName() ) );
			                libInfo.setHash( sha256Hex( libFile.getPath() ) );
			                // A file that cannot be read is neither listed nor sent.
			                if( libInfo.getHash() == null )
			                {
				                continue;
			                }

			                // Files whose stripped names collide overwrite each other in the map.
			                // Every readable file is still added to the list that feeds the version hash.
			                libInfos.put( libInfo.getName(), libInfo );

			                list.add( libInfo );
		                }
	                }
                }

		        StringBuilder versions = new StringBuilder();

                // Sorting by name, ignoring case, makes the version independent of directory
                // listing order.
                Collections.sort( list, new LibInfo() );

		        for( LibInfo libInfo : list )
		        {
			        versions.append( libInfo.getHash() );
		        }

		        // The client version is the SHA-256 of all library hashes concatenated in sorted
		        // order, so it changes when any jar changes.
		        try( InputStream is = new ByteArrayInputStream( versions.toString().getBytes( "UTF-8" ) ) )
		        {
			        String clientVersion = sha256Hex( is );
			        Setup.getSetup().set( "bg.client.version", clientVersion );

			        System.out.println( "Set bg.client.version=" + clientVersion );
		        }
                catch( Exception e )
                {
	                e.printStackTrace();
                }
	        }
        }

	    return libInfos;
    }

    /**
     * Удаляет расширение jar файла и версию после последнего дефиса.
     * @param name Имя файла.
     * @return Имя без расширеня.
     */
    private String getLibName( String name )
    {
        // Example: "foo-1.2.jar" becomes "foo". "foo-bar.jar" becomes "foo-bar", because the
        // character after the last dash is not a digit.
        if( name.endsWith( ".jar" ) )
        {
            name = name.substring( 0, name.length() - 4 );
        }

        int index = name.lastIndexOf( '-' );
        if( index > -1 && index + 1 < name.length() && Character.isDigit( name.charAt( index + 1 ) ) )
        {
            name = name.substring( 0, index );
        }

        return name;
    }

    /**
     * Вычисляет hash по файлу.
     * @param fileName Имя файла.
     * @return Hash по указанному файлу.
     */
	private String sha256Hex( String fileName )
    {
        try( InputStream is = Files.newInputStream( Paths.get( fileName ) ) )
        {
            return sha256Hex( is );
        }
        catch( Exception e )
        {
            // Returns null when the file cannot be opened or read.
            e.printStackTrace();
            return null;
        }
    }

	/**
     * Вычисление hash по данным в потоке.
	 * @param data Поток данных.
	 * @return Hash.
	 */
	public static String sha256Hex( final InputStream data )
	    throws Exception
    {
        // Reads the stream to its end. It does not close it.
        final MessageDigest digest = MessageDigest.getInstance( SHA_256 );
        byte[] buffer = new byte[ STREAM_BUFFER_LENGTH ];
        int read = data.read( buffer, 0, STREAM_BUFFER_LENGTH );
        while( read > -1 )
        {
            digest.update( buffer, 0, read );
            read = data.read( buffer, 0, STREAM_BUFFER_LENGTH );
        }

        return Utils.bytesToHexString( digest.digest() );
    }

    /**
     * Тестирование алгоритма.
     */
    public static void main( String[] args )
    {
        // Runs the library scan outside a servlet container; client.jars must be on the classpath.
        new ClientUpdate().getCurrentLibInfo();
    }

    /**
     * Системная информация о библиотеке, jar файле.
     */
	class LibInfo
        implements Comparator<LibInfo>
    {
        /** Имя библиотеки, файла. */
        private String name;
        /** Хэш библиотеки, файла. */
        private String hash;
        /** Отображение jar файла. */
        private File file;

        /**
         * An instance with no fields set is also used only as the comparator when sorting.
         */
        public LibInfo()
        {}

        public String getName()
        {
            return name;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public String getHash()
        {
            return hash;
        }

        public void setHash( String hash )
        {
            this.hash = hash;
        }

        public File getFile()
        {
            return file;
        }

        public void setFile( File file )
        {
            this.file = file;
        }

        @Override
        public String toString()
        {
            return String.format( "%s\t%s\t%s", name, hash, file.toString() );
        }

        /**
         * Compares names ignoring case; both names must be non-null.
         */
        @Override
        public int compare( LibInfo libInfo1, LibInfo libInfo2 )
        {
            return libInfo1.getName().compareToIgnoreCase( libInfo2.getName() );
        }
    }
}
