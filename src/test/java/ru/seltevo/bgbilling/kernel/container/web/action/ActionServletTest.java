/*
 * Exercises ActionServlet end to end with the ActionContractLimit action on the test database,
 * which is rebuilt before each test. Events are caught by a handler on the servlet's logger, and
 * committed state is read back through the test's own connection. JUnit creates a new instance for
 * each test, so each test has a fresh session, event list and dispatcher mock.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.TestSupport;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.UserLimitMove;

/**
 * The contract limit page and its lowering, through the dispatcher and the real action.
 */
class ActionServletTest
{
    /**
     * The same logger name yields the servlet's logger, so the handler sees its Событие lines.
     */
    static final Logger LOG = Logger.getLogger( ActionServlet.class.getName() );

    Connection con;
    HttpSession session = TestSupport.session();
    List<String> events = new ArrayList<>();
    RequestDispatcher jsp = mock( RequestDispatcher.class );

    @BeforeEach
    void reset()
        throws Exception
    {
        con = TestSupport.resetDatabase();
        // Handlers from earlier tests stay attached but write into those tests' lists, so this
        // list receives only this test's records.
        LOG.addHandler( new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                events.add( record.getMessage() );
            }

            @Override
            public void flush()
            {}

            @Override
            public void close()
            {}
        } );
    }

    HttpServletRequest send( String... params )
        throws Exception
    {
        // action and cid 1 are the defaults, and the name/value pairs that follow are put over
        // them. An odd number of arguments throws ArrayIndexOutOfBoundsException.
        Map<String, String[]> map = new HashMap<>( Map.of( "action", new String[] { "seltevo.billing.server.contract.action.web.ActionContractLimit" }, "cid", new String[] { "1" } ) );
        for( int i = 0; i < params.length; i += 2 )
        {
            map.put( params[i], new String[] { params[i + 1] } );
        }
        HttpServletRequest request = TestSupport.request( map, session );
        when( request.getRequestDispatcher( "/WEB-INF/jsp/ActionContractLimit.jsp" ) ).thenReturn( jsp );
        // The response is null because the stubbed dispatcher never touches it; verify then
        // requires that the action chose the JSP result.
        new ActionServlet().doPost( request, null );
        verify( jsp ).forward( request, null );
        return request;
    }

    BigDecimal limit()
        throws Exception
    {
        // The servlet commits on its own connection, so this read sees only committed data.
        ResultSet rs = con.createStatement().executeQuery( "SELECT balance_limit FROM contract WHERE id=1" );
        rs.next();
        return rs.getBigDecimal( 1 );
    }

    @Test
    void pageShowsLimitAndLoweringsOfTheChosenMonth()
        throws Exception
    {
        // Only the first row is cid 1 in March: the second falls in April under the half-open
        // month range, and the third belongs to contract 2.
        con.createStatement().executeUpdate( "INSERT INTO contract_limit_low (cid, time, summ, days) VALUES "
            + "(1, '2025-03-31 23:59:59', 200, 2), (1, '2025-04-01 00:00:00', 300, 3), (2, '2025-03-10 10:00:00', 400, 4)" );
        HttpServletRequest request = send( "year", "2025", "month", "3" );

        // BigDecimal equality includes scale, so the expected values are written with two
        // decimals.
        assertEquals( new BigDecimal( "0.00" ), request.getAttribute( "limit" ) );
        List<?> moves = (List<?>)request.getAttribute( "moveList" );
        assertEquals( 1, moves.size() );
        assertEquals( 2, ((UserLimitMove)moves.get( 0 )).getDays() );
        assertNotNull( request.getAttribute( "contractLimitParameters" ) );
        assertNotNull( request.getAttribute( "rand" ) );
    }

    @Test
    void loweringChangesLimitAndPublishesEventsAfterCommit()
        throws Exception
    {
        HttpServletRequest request = send( "method", "lowLimit", "summ", "300", "days", "3", "rand", "r1" );

        assertEquals( new BigDecimal( "-300.00" ), limit() );
        assertEquals( new BigDecimal( "-300.00" ), request.getAttribute( "limit" ) );
        assertEquals( 1, ((List<?>)request.getAttribute( "moveList" )).size() );
        assertNull( request.getAttribute( "message" ) );
        // The expected order is the user event, then the system event, then the ordinary limit
        // event, all logged after the commit.
        assertEquals( List.of( "Событие: ContractLimitUserLow[userId=0, cid=1, summ=300, days=3]",
            "Событие: SystemLimitChangedEvent[cid=1, limit=-300.00]", "Событие: LimitChangedEvent[cid=1, limit=-300.00]" ), events );

        // Repeating the request with the same rand in the same session leaves the limit and the
        // event count unchanged.
        send( "method", "lowLimit", "summ", "300", "days", "3", "rand", "r1" );
        assertEquals( new BigDecimal( "-300.00" ), limit() );
        assertEquals( 3, events.size() );
    }

    @Test
    void loweringOutOfSettingsShowsMessageAndChangesNothing()
        throws Exception
    {
        HttpServletRequest request = send( "method", "lowLimit", "summ", "900", "days", "11", "rand", "r1" );

        // Eleven days is outside the allowed range, so the action reports a message instead of
        // failing, and nothing is written or logged.
        assertEquals( "Количество дней должно быть в пределах от 1 до 10", request.getAttribute( "message" ) );
        assertEquals( new BigDecimal( "0.00" ), limit() );
        assertEquals( List.of(), events );
    }

    @Test
    void failedActionRollsBackAndPublishesNothing()
        throws Exception
    {
        // With month 13, outside LocalDate.of's 1-12 range, the request fails with
        // ServletException after the rollback, and both the limit and the events stay untouched.
        assertThrows( ServletException.class, () -> send( "method", "lowLimit", "summ", "300", "days", "3", "rand", "r1", "month", "13" ) );

        assertEquals( new BigDecimal( "0.00" ), limit() );
        assertEquals( List.of(), events );
    }
}
