/*
 * Carries the request for an action and queues its events. publishAfterCommit publishes nothing
 * itself, and the servlet reads the list only after a commit, so a failed action's events are
 * dropped.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ActionContext
{
    private final HttpServletRequest request;
    /** События, которые ActionServlet публикует после фиксации транзакции. */
    final List<Event> events = new ArrayList<>();

    public ActionContext( HttpServletRequest request )
    {
        this.request = request;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public void publishAfterCommit( Event event )
    {
        events.add( event );
    }
}
