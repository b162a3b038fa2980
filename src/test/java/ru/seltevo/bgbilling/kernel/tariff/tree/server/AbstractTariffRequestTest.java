/*
 * Tests AbstractTariffRequest through a minimal subclass. The tests cover the grouping of service
 * costs by service id with their day counts, and a cached set of active product spec ids that is
 * filtered by an optional predicate. They also cover joining of error and info texts, and saving
 * and restoring the per-class accepted id sets. Each test builds its own Request, so no state is
 * shared between tests.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList.ProductPeriodItem;

class AbstractTariffRequestTest
{
    /**
     * The superclass constructor takes only one product period list, so the contract list is
     * assigned to the inherited field after super returns.
     */
    static class Request extends AbstractTariffRequest<AbstractTariffRequest.ServiceCost>
    {
        Request( ProductPeriodRuntimeList contractList, ProductPeriodRuntimeList list )
        {
            // toString later prints the second and third arguments as mid 2 and cid 3.
            super( 1, 2, 3, 0L, 4L, list );
            contractProductPeriodRuntimeList = contractList;
        }
    }

    /**
     * Set.of throws on duplicate or null items and keeps no order, so no test may rely on the
     * order of the list.
     */
    static ProductPeriodRuntimeList list( ProductPeriodItem... items )
    {
        ProductPeriodRuntimeList list = new ProductPeriodRuntimeList();
        list.addAll( Set.of( items ) );
        return list;
    }

    @Test
    void serviceCostsAreGroupedByServiceAndCountDaysOfMonth()
    {
        Request request = new Request( null, null );
        Calendar date1 = new GregorianCalendar( 2026, Calendar.MARCH, 5 );
        Calendar date2 = new GregorianCalendar( 2026, Calendar.APRIL, 20 );
        request.addServiceCost( new AbstractTariffRequest.ServiceCost( 7, null, null, date1, date2, 100 ) );
        request.addServiceCost( new AbstractTariffRequest.ServiceCost( 7, null, null, null, date2, 200 ) );
        request.addServiceCost( new AbstractTariffRequest.ServiceCost( 8, null, null, date1, date2, 300 ) );

        // Both costs for service 7 share one list under key 7, while the flat list still holds all
        // three costs.
        assertEquals( 2, request.getServiceCost().get( 7 ).size() );
        assertEquals( 3, request.getServiceCostList().size() );
        // The expected 16 equals 20 - 5 + 1, the day-of-month span from the 5th to the 20th,
        // although the two dates fall in different months.
        assertEquals( 16, request.getServiceCost().get( 8 ).get( 0 ).accountingPeriodDays );
        // The second cost for service 7 has no start date, and its day count stays 0.
        assertEquals( 0, request.getServiceCost().get( 7 ).get( 1 ).accountingPeriodDays );
    }

    @Test
    void activeProductSpecIdsAreCachedForRequestTimeAndFilteredByPredicate()
    {
        // Contract list: spec 1 over 0–100 and spec 2 over 50–200. Other list: spec 3 over 10–60
        // and spec 4 over 150–300.
        Request request = new Request( list( new ProductPeriodItem( 1, 0, 100 ), new ProductPeriodItem( 2, 50, 200 ) ),
            list( new ProductPeriodItem( 3, 10, 60 ), new ProductPeriodItem( 4, 150, 300 ) ) );
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis( 55 );
        request.setTime( time );

        // With a null predicate the time argument 160 is not used. The request time 55 lies inside
        // specs 1, 2 and 3.
        Set<Integer> atRequestTime = request.getActiveProductSpecIds( 160, null );
        assertEquals( Set.of( 1, 2, 3 ), atRequestTime );
        // A second null-predicate call returns the very same Set instance, even with a different
        // time argument, which shows the result is cached.
        assertSame( atRequestTime, request.getActiveProductSpecIds( 0, null ) );
        // With a predicate the given time 160 is used, and only specs 2 and 4 cover it.
        assertEquals( Set.of( 2, 4 ), request.getActiveProductSpecIds( 160, item -> true ) );
        assertEquals( Set.of( 4 ), request.getActiveProductSpecIds( 160, item -> item.productSpecId > 2 ) );

        // The request's own Calendar is moved to 500, past every item's end. The empty result
        // shows the cached set is not reused once the request time changes.
        time.setTimeInMillis( 500 );
        assertEquals( Set.of(), request.getActiveProductSpecIds( 0, null ) );
    }

    @Test
    void errorsAndInfoDropTheirLastSeparator()
    {
        Request request = new Request( null, null );
        // With no errors the result is an empty string, not null.
        assertEquals( "", request.getErrors() );
        request.addError( "a" );
        request.addError( "b" );
        request.addInfo( "x" );
        request.addInfo( "y" );

        // Errors are joined by "; " and info lines by newlines, with no separator at the end.
        // toString puts the mid/cid parameters before the info history.
        assertEquals( "a; b", request.getErrors() );
        assertEquals( "PARAMS: mid: 2; cid: 3\nHIST: x\ny", request.toString() );
    }

    @Test
    void acceptedSetsArePushedPoppedAndCleared()
    {
        Request request = new Request( null, null );
        request.getAcceptedSet( String.class ).add( 1L );
        // Push returns the current sets and leaves the request with empty ones.
        Map<Class<?>, Set<Long>> pushed = request.acceptedSetPush();
        assertTrue( request.getAcceptedSet( String.class ).isEmpty() );
        request.getAcceptedSet( Integer.class ).add( 2L );

        // Pop brings back the pushed sets and discards the Integer set added after the push.
        request.acceptedSetPop( pushed );
        assertEquals( Set.of( 1L ), request.getAcceptedSet( String.class ) );
        assertTrue( request.getAcceptedSet( Integer.class ).isEmpty() );

        request.acceptedSetClear();
        assertTrue( request.getAcceptedSet( String.class ).isEmpty() );
    }
}
