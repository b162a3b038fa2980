/*
 * Carries the state of one tariff cost calculation for a contract: the per-service ServiceCost
 * entries to price, the calculation time and period lengths, the database connection set, and logs
 * of errors and trace info. Entries are grouped by service id in serviceCostMap and flattened by
 * getServiceCostList and toString. Active product spec ids are gathered from the two
 * ProductPeriodRuntimeList fields, and the result without a predicate is cached per calculation
 * time. Per-class accepted-id sets can be stashed with acceptedSetPush and restored with
 * acceptedSetPop around a nested calculation.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.server.ProductPeriodRuntimeList;

/**
 * The type parameter lets a subclass keep its own ServiceCost subtype both in serviceCostMap and
 * in serviceCost.
 */
public abstract class AbstractTariffRequest<S extends AbstractTariffRequest.ServiceCost>
{
    /**
     * One priced item: the service, the accounting period, the service validity dates, the amount
     * to price and the resulting cost. Nothing in this class fills in cost.
     */
    public static class ServiceCost {

        /** ИД тарифа */
        public int serviceId;

        /** Начальная дата учётного периода, в рамках которого производится расчет стоимости */
        public Calendar date1;

        /** Конечная дата учётного периода, в рамках которого производится расчет стоимости */
        public Calendar date2;

        /** Дата начала действия тарифа */
        public final Calendar serviceStart;

        /** Дата окончания действия тарифа */
        public final Calendar serviceEnd;
        /**
         * Количество дней в учётном периоде.
         * Если заданы <I>date1</I> и <I>date2</I>, вычисляется по дням месяца между ними включительно.
         */
        public int accountingPeriodDays;

        /**
         * Сумма, на которую нужно рассчитать услугу.
         */
        public long amount;

        /** Рассчитанная на услугу стоимость */
        public BigDecimal cost;

        public ServiceCost(final int serviceId,
            final Calendar serviceStart, final Calendar serviceEnd,
            final Calendar date1, final Calendar date2, final long amount)
        {
            this.serviceId = serviceId;


            this.serviceStart = serviceStart;
            this.serviceEnd = serviceEnd;

            this.date1 = date1;
            this.date2 = date2;
            this.amount = amount;

            // Only the day-of-month fields are subtracted, counting both ends: date1 on the 1st
            // and date2 on the 30th give 30 - 1 + 1 = 30. If either date is null the field keeps
            // its default of 0.
            if (date1 != null && date2 != null)
                this.accountingPeriodDays = date2.get(Calendar.DAY_OF_MONTH) - date1.get(Calendar.DAY_OF_MONTH) + 1;
        }

        /**
         * Protected so that subclasses can append their own fields. toString wraps the result as
         * "ServiceCost [...]", and cost prints as "null" until a caller sets it.
         */
        protected String paramsToString() {
            StringBuilder result = new StringBuilder();
            result.append("serviceId: ").append(serviceId);
            result.append("; date1: ").append(TimeUtils.formatDate(date1));
            result.append("; date2: ").append(TimeUtils.formatDate(date2));
            result.append("; serviceStart: ").append(TimeUtils.formatDate(serviceStart));
            result.append("; serviceEnd: ").append(TimeUtils.formatDate(serviceEnd));
            result.append("; accountingPeriodDays: ").append(accountingPeriodDays);
            result.append("; amount: ").append(amount);
            result.append("; cost: ").append(cost);
            return result.toString();
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(100);
            result.append("ServiceCost").append(" [");
            result.append(paramsToString());
            result.append("]");
            return result.toString();
        }
    }

    protected ConnectionSet connectionSet;

    public final int mid;

    /**
     * Contract identifier, per the constructor docs.
     */
    public final int cid;

    public final long sessionId;

    /** Список параметров услуг для расчёта стоимости */
    protected Map<Integer, List<S>> serviceCostMap = new HashMap<>(8);

    /**
     * Параметры услуги для расчёта стоимости.
     */
    public S serviceCost = null;

    /** Количество дней в учётном месяце */
    private int accountingMonthDays;

    /** Время, на которое производится расчёт стоимости */
    private Calendar time;

    /** ИД временного диапазона */
    private int timeRangeId;


    private boolean accepted;

	/**
	 * Defaults to true. addInfo appends whether or not this flag is set.
	 */
	private boolean infoEnable = true;
    /**
     * Both builders are created on the first append, so they stay null for a request that logs
     * nothing.
     */
    private StringBuilder errors = null;
    private StringBuilder info = null;

    private BigDecimal clientCdrCost = null;

    public final long contractGroups;

    private final int domainId;

    /**
     * Neither constructor here assigns this list, so it is null unless it is set elsewhere.
     * Active-id lookups skip it while it is null.
     */
    protected ProductPeriodRuntimeList contractProductPeriodRuntimeList;
    protected ProductPeriodRuntimeList productPeriodRuntimeList;

    /**
     * The millisecond time that activeProductIds was computed for. It starts at 0.
     */
    private long activeProductIdsMillis;
    private Set<Integer> activeProductIds;

    /**
     * Created lazily by getAcceptedSet and set back to null by acceptedSetPush.
     */
    private Map<Class<?>, Set<Long>> acceptedSetMap;


    /**
     * Конструктор для расчёта стоимости услуги.
     *
     * @param mid
     * @param cid
     * <br>Идентификатор контракта
     * @param sessionId
     */
    public AbstractTariffRequest(int mid, int cid, long sessionId) {
        // This constructor leaves domainId and contractGroups at 0 and both product lists null, so
        // active product lookups yield empty sets.
        this.mid = mid;
        this.cid = cid;
        this.sessionId = sessionId;
        this.contractGroups = 0L;
        this.domainId = 0;
    }

    /**
     * Конструктор для расчёта стоимости услуги.
     *
     * @param domainId
     * <br>Идентификатор домена
     * @param mid
     * @param cid
     * <br>Идентификатор контракта
     * @param sessionId
     * @param productPeriodRuntimeList список подключений
     */
    public AbstractTariffRequest(
        final int domainId,
        final int mid,
        final int cid,
        final long contractGroups,
        final long sessionId,
        final ProductPeriodRuntimeList productPeriodRuntimeList
    ) {
        this.domainId = domainId;
        this.mid = mid;
        this.cid = cid;
        this.contractGroups = contractGroups;
        this.sessionId = sessionId;
        this.productPeriodRuntimeList = productPeriodRuntimeList;
	}

    /**
     * Replaces any list already held for that id. The list is stored by reference, so later
     * addServiceCost calls append to the caller's list.
     */
    public void setServiceCost(Integer serviceId, List<S> serviceCostList) {
        serviceCostMap.put(serviceId, serviceCostList);
    }

    public void addServiceCost(S serviceCost) {
        // The lookup goes through getServiceCost, so a subclass that overrides that getter changes
        // where new entries land.
        List<S> serviceCostList = getServiceCost().get(serviceCost.serviceId);
        if(serviceCostList == null) {
            serviceCostList = new ArrayList<S>();
            setServiceCost(serviceCost.serviceId, serviceCostList);
        }
        serviceCostList.add(serviceCost);
    }

    public Map<Integer,List<S>> getServiceCost() {
        return serviceCostMap;
    }

    public Collection<S> getServiceCostList() {
        // Builds a new list on each call. Order across services follows HashMap iteration; within
        // one service it follows insertion order.
        Collection<S> result = new ArrayList<>();
        for (List<S> serviceCostList: serviceCostMap.values()) {
            result.addAll(serviceCostList);
        }
        return result;
    }

    public Connection getConnection() {
		// setConnectionSet must be called first; otherwise connectionSet is null and this line
		// throws a NullPointerException.
		return this.connectionSet.getConnection();
	}

    public ConnectionSet getConnectionSet() {
        return connectionSet;
    }

    public void setConnectionSet(ConnectionSet connectionSet) {
		this.connectionSet = connectionSet;
	}

    public int getAccountingMonthDays() {
        return accountingMonthDays;
    }

    public void setAccountingMonthDays(int accountingMonthDays) {
        this.accountingMonthDays = accountingMonthDays;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public int getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(int timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    private Set<Integer> getActiveProductSpecIds()
    {
        // setTime must have been called first. The sets are recomputed only when the time in
        // milliseconds differs from the previous call, so repeated calls at one time return the
        // same set object.
        final long time = getTime().getTimeInMillis();
        if (activeProductIdsMillis != time) {
            Set<Integer> result = new HashSet<>();
            if (contractProductPeriodRuntimeList != null) {
                contractProductPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }
            if (productPeriodRuntimeList != null) {
                productPeriodRuntimeList.activeProductSpecIds(time, result, null);
            }
            if (result.size() > 0) {
                activeProductIds = result;
            } else {
                // An empty result is replaced by the shared immutable empty set. Callers must not
                // add to the returned set.
                activeProductIds = Collections.emptySet();
            }
            activeProductIdsMillis = time;
        }
        return activeProductIds;
    }

    /**
     * Вычисление списка ИД подключений на момент времени
     *
     * @param millis   момент времени
     * @param predicate условие для подключения
     * @return список идентификаторов подключений
     */
    public Set<Integer> getActiveProductSpecIds(final long millis,
        final Predicate<ProductPeriodRuntimeList.ProductPeriodItem> predicate)
    {
        // With a null predicate the millis argument is not used, and the cached set for getTime()
        // is returned instead.
        if (predicate == null) {
            return getActiveProductSpecIds();
        }
        // With a predicate, a fresh set is built on each call: the union of matches from both
        // lists at the given millis.
        Set<Integer> result = new HashSet<>();
        if (contractProductPeriodRuntimeList != null) {
            contractProductPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }
        if (productPeriodRuntimeList != null) {
            productPeriodRuntimeList.activeProductSpecIds(millis, result, predicate);
        }
        return result;
    }

	public void addError(String error)
	{
		if (this.errors == null)
			this.errors = new StringBuilder();
		// Each error ends with "; ", which getErrors trims.
		this.errors.append(error).append("; ");
	}

	public void setInfoEnable(boolean value)
	{
		this.infoEnable = value;
	}

	public boolean isInfoEnabled()
	{
		return this.infoEnable;
	}

	public void addInfo(String info)
	{
		if (this.info == null) {
			this.info = new StringBuilder();
		}
		this.info.append(info).append("\n");
	}

	public String getErrors()
	{
		// Drops the trailing "; ", so errors "a" then "b" come back as "a; b". With no errors the
		// result is an empty string.
		if (this.errors != null && this.errors.length() > 0)
			return this.errors.substring(0, this.errors.length() - 2);
		return "";
	}

    private CharSequence getInfo() {
		// Strips only the final newline that addInfo appended.
		if (this.info != null && this.info.length() > 0)
			return this.info.subSequence(0, this.info.length() - 1);
		return "";
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each params line ends with a newline, so "HIST: " starts on its own line.
        sb.append("PARAMS: ").append(toStringRequestParams());
        sb.append("HIST: ").append(getInfo());
        return sb.toString();
    }

    protected CharSequence toStringRequestParams() {
        StringBuilder result = new StringBuilder(200);
	    result.append("mid: ").append(mid).append("; ").append("cid: ").append(cid).append("\n");
	    for(List<S> serviceCostList: serviceCostMap.values()) {
	        for(S serviceCost : serviceCostList) {
	            result.append(serviceCost.toString()).append("\n");
	        }
	    }
	    return result.toString();
	}

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public final Set<Long> getAcceptedSet(final Class<?> clazz)
    {
        // The map and each per-class set are created on demand. The set returned is live, and
        // callers record ids by adding to it directly.
        if (this.acceptedSetMap == null) {
            this.acceptedSetMap = new HashMap<>(8);
        }
        Set<Long> acceptedSet = acceptedSetMap.get(clazz);
        if (acceptedSet == null) {
            acceptedSetMap.put(clazz, acceptedSet = new HashSet<>(8));
        }
        return acceptedSet;
    }

    public final Map<Class<?>, Set<Long>> acceptedSetPush()
    {
        // After the push, the next getAcceptedSet starts from an empty map, so a nested
        // calculation sees none of the outer ids. Pass the returned map to acceptedSetPop
        // afterwards to restore them.
        final Map<Class<?>, Set<Long>> result = this.acceptedSetMap;
        this.acceptedSetMap = null;
        return result;
    }

    public final void acceptedSetClear()
    {
        // Empties each set but keeps the class keys and the set objects, so references taken
        // earlier from getAcceptedSet stay valid and see the clearing.
        if (this.acceptedSetMap != null) {
            for (Set<Long> set : acceptedSetMap.values()) {
                set.clear();
            }
        }
    }

    public final void acceptedSetPop(final Map<Class<?>, Set<Long>> pushed)
    {
        // Replaces the current map outright, dropping whatever was accepted since the push.
        // Passing null is allowed and leads to a fresh map on the next getAcceptedSet.
        this.acceptedSetMap = pushed;
    }

    public BigDecimal getClientCdrCost() {
        return clientCdrCost;
    }

    public void setClientCdrCost(BigDecimal clientCdrCost) {
        this.clientCdrCost = clientCdrCost;
    }

    public int getDomainId() {
        return domainId;
    }
}
