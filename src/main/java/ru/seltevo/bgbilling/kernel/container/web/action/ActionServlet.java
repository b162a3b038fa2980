/*
 * Sends each GET or POST to a reflectively created action. The action and method parameters pick a
 * public no-argument method. The servlet fills the action's fields, runs the method on a fresh
 * connection with auto-commit off, and commits or rolls back. Events the action queued are logged
 * only after a commit. The action's dataMap is forwarded to its JSP only when the action set the
 * contentType attribute.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import seltevo.billing.server.ActionResultContentType;

/**
 * Выполнение web-действий: параметр <I>action</I> - класс действия, <I>method</I> - его метод
 * (по умолчанию execute), <I>cid</I> - договор. Действие выполняется в одной транзакции, события
 * публикуются после её фиксации, результат jsp показывается страницей /WEB-INF/jsp/ИмяКласса.jsp.
 */
@WebServlet( name = "Action", urlPatterns = { "/action" } )
public class ActionServlet extends HttpServlet
{
    private static final Logger log = Logger.getLogger( ActionServlet.class.getName() );

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        doPost( request, response );
    }

    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        AbstractAction action;
        Method method;
        try
        {
            // initialize=false keeps a named class's static initializer from running before
            // asSubclass checks that it is an action; a missing action parameter or a non-action
            // class throws here and ends in a 404.
            action = Class.forName( request.getParameter( "action" ), false, getClass().getClassLoader() )
                .asSubclass( AbstractAction.class ).getConstructor().newInstance();
            String methodName = request.getParameter( "method" );
            method = action.getClass().getMethod( methodName == null ? "execute" : methodName );
            // Without this check a request could invoke public no-argument methods that Object
            // declares, such as hashCode.
            if( !AbstractAction.class.isAssignableFrom( method.getDeclaringClass() ) )
            {
                throw new NoSuchMethodException( methodName );
            }
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        action.context = new ActionContext( request );
        action.req = new ActionRequest( request );
        action.setup = Setup.getSetup();
        action.cid = action.req.getInt( "cid", 0 );
        action.userId = 0;

        try( Connection con = new ConnectionSet( action.setup ).getConnection() )
        {
            con.setAutoCommit( false );
            action.con = con;
            try
            {
                method.invoke( action );
                con.commit();
            }
            catch( Exception e )
            {
                // If the rollback itself fails, its SQLException is wrapped by the outer catch
                // instead.
                con.rollback();
                throw new ServletException( e );
            }
        }
        catch( SQLException e )
        {
            throw new ServletException( e );
        }

        // Reached only after a successful commit, because every failure above throws first.
        for( Event event : action.context.events )
        {
            log.info( "Событие: " + event );
        }

        // The attribute is compared by identity with the enum constant; when it is absent, the
        // servlet writes nothing to the response.
        if( request.getAttribute( "contentType" ) == ActionResultContentType.jsp )
        {
            action.dataMap.forEach( request::setAttribute );
            request.getRequestDispatcher( "/WEB-INF/jsp/" + action.getClass().getSimpleName() + ".jsp" ).forward( request, response );
        }
    }
}
