/*
 * Immutable bounds for a subscriber lowering the contract limit, built by LimitManager from the
 * contract.limit.low.* settings: the sums and the limit floor as BigDecimal, the day counts as
 * int, all stored exactly as given.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;

/**
 * Пределы понижения лимита абонентом.
 */
public class ContractLimitParameters
{
    /**
     * minSumm and maxSumm come from the settings of the same names.
     */
    private final BigDecimal minSumm;
    private final BigDecimal maxSumm;
    /** Ниже этого значения лимит не понижается. */
    private final BigDecimal minLimit;
    private final int minDays;
    private final int maxDays;

    public ContractLimitParameters( BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit, int minDays, int maxDays )
    {
        this.minSumm = minSumm;
        this.maxSumm = maxSumm;
        this.minLimit = minLimit;
        this.minDays = minDays;
        this.maxDays = maxDays;
    }

    public BigDecimal getMinSumm()
    {
        return minSumm;
    }

    public BigDecimal getMaxSumm()
    {
        return maxSumm;
    }

    public BigDecimal getMinLimit()
    {
        return minLimit;
    }

    public int getMinDays()
    {
        return minDays;
    }

    public int getMaxDays()
    {
        return maxDays;
    }
}
