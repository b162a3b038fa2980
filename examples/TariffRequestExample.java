/*
 * Runs a small costing pass over the tariff request base. main builds a request from two product
 * period lists, sets the request time and a 31-day accounting month, adds four service cost
 * entries and calls calculate, which fills each entry's cost or records an error. It then prints
 * the costs grouped by service ID, the active product spec IDs at two moments, the errors and the
 * request itself. Last it prints the accepted set around a push and pop pair. calculate must run
 * after setAccountingMonthDays, since it divides by that value.
 */
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.AbstractTariffRequest;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList.ProductPeriodItem;

/**
 * A caller of the tariff request base: costs monthly fees for the days of their accounting periods.
 * Run: java -cp target/classes examples/TariffRequestExample.java
 */
public class TariffRequestExample extends AbstractTariffRequest<AbstractTariffRequest.ServiceCost>
{
    TariffRequestExample( ProductPeriodRuntimeList contractProducts, ProductPeriodRuntimeList products )
    {
        super( 1, 10, 42, 0L, 1L, products );
        // The super call takes only the second list, so the contract-level list is stored into the
        // inherited field afterwards.
        contractProductPeriodRuntimeList = contractProducts;
    }

    /** The cost of an entry: its monthly amount (in kopecks) for its share of the accounting month. */
    void calculate()
    {
        for( ServiceCost serviceCost : getServiceCostList() )
        {
            // An entry with zero accounting days gets an error and keeps its cost unchanged,
            // rather than being priced at zero.
            if( serviceCost.accountingPeriodDays == 0 )
            {
                addError( "service " + serviceCost.serviceId + ": no accounting period" );
                continue;
            }
            // valueOf with scale 2 turns the kopeck product into rubles: 31000 over 15 days gives
            // 465000, read as 4650.00, and dividing by 31 month days yields 150.00.
            serviceCost.cost = BigDecimal.valueOf( serviceCost.amount * serviceCost.accountingPeriodDays, 2 )
                .divide( BigDecimal.valueOf( getAccountingMonthDays() ), 2, RoundingMode.HALF_UP );
            addInfo( "service " + serviceCost.serviceId + " for " + serviceCost.accountingPeriodDays + " days: " + serviceCost.cost );
        }
    }

    static long millis( int day )
    {
        // GregorianCalendar is lenient by default, so day 32 rolls over to midnight of April 1,
        // and an exclusive end of millis(32) covers all of March.
        return new GregorianCalendar( 2026, Calendar.MARCH, day ).getTimeInMillis();
    }

    static ProductPeriodRuntimeList products( ProductPeriodItem... items )
    {
        ProductPeriodRuntimeList list = new ProductPeriodRuntimeList();
        // Set.of rejects null items and leaves their order unspecified, so the list order does not
        // follow the arguments.
        list.addAll( Set.of( items ) );
        return list;
    }

    public static void main( String[] args )
    {
        TariffRequestExample request = new TariffRequestExample(
            products( new ProductPeriodItem( 100, millis( 1 ), millis( 32 ) ), new ProductPeriodItem( 101, millis( 20 ), millis( 32 ) ) ),
            products( new ProductPeriodItem( 200, millis( 1 ), millis( 10 ) ), new ProductPeriodItem( 201, millis( 5 ), millis( 25 ) ) ) );
        request.setTime( new GregorianCalendar( 2026, Calendar.MARCH, 7 ) );
        request.setAccountingMonthDays( 31 );

        Calendar start = new GregorianCalendar( 2026, Calendar.MARCH, 1 );
        Calendar middle = new GregorianCalendar( 2026, Calendar.MARCH, 16 );
        Calendar end = new GregorianCalendar( 2026, Calendar.MARCH, 31 );
        request.addServiceCost( new ServiceCost( 1, start, null, start, end, 31000 ) );
        request.addServiceCost( new ServiceCost( 2, start, null, start, middle, 62000 ) );
        request.addServiceCost( new ServiceCost( 2, start, null, middle, end, 31000 ) );
        request.addServiceCost( new ServiceCost( 3, start, null, null, end, 1000 ) );
        request.calculate();

        for( Map.Entry<Integer, java.util.List<ServiceCost>> entry : request.getServiceCost().entrySet() )
        {
            System.out.println( "service " + entry.getKey() + ": " + entry.getValue().stream().map( serviceCost -> serviceCost.cost ).toList() );
        }
        System.out.println( "active product specs on 07.03: " + request.getActiveProductSpecIds( 0, null ) );
        System.out.println( "product specs over 150 on 21.03: " + request.getActiveProductSpecIds( millis( 21 ), item -> item.productSpecId > 150 ) );
        System.out.println( "errors: " + request.getErrors() );
        System.out.println( request );

        request.getAcceptedSet( ServiceCost.class ).add( 1L );
        Map<Class<?>, Set<Long>> pushed = request.acceptedSetPush();
        request.getAcceptedSet( ServiceCost.class ).add( 2L );
        System.out.println( "accepted after push: " + request.getAcceptedSet( ServiceCost.class ) );
        request.acceptedSetPop( pushed );
        System.out.println( "accepted after pop: " + request.getAcceptedSet( ServiceCost.class ) );
    }
}
