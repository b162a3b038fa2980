package ru.seltevo.oss.systems.inventory.product.server;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Периоды действия продуктов; заполняется вызывающим кодом.
 */
public class ProductPeriodRuntimeList
    extends ArrayList<ProductPeriodRuntimeList.ProductPeriodItem>
{
    /**
     * Продукт, действующий с timeFrom включительно до timeTo исключительно (миллисекунды).
     */
    public static class ProductPeriodItem
    {
        public final int productSpecId;
        public final long timeFrom;
        public final long timeTo;

        public ProductPeriodItem( int productSpecId, long timeFrom, long timeTo )
        {
            this.productSpecId = productSpecId;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }
    }

    /**
     * Добавляет в result ИД спецификаций продуктов, действующих на момент millis и принятых predicate
     * (всех действующих, если predicate равен null).
     */
    public void activeProductSpecIds( long millis, Set<Integer> result, Predicate<ProductPeriodItem> predicate )
    {
        for( ProductPeriodItem item : this )
        {
            if( item.timeFrom <= millis && millis < item.timeTo && (predicate == null || predicate.test( item )) )
            {
                result.add( item.productSpecId );
            }
        }
    }
}
