/*
 * Immutable snapshot of a contract row's balance_limit and balance_mode from ContractManager; it
 * is not refreshed when LimitManager.lowLimit later changes the limit in the database.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class Contract
{
    private final BigDecimal balanceLimit;
    /** Режим баланса; понижение лимита абонентом возможно в режиме 1. */
    private final int balanceMode;

    public Contract( BigDecimal balanceLimit, int balanceMode )
    {
        this.balanceLimit = balanceLimit;
        this.balanceMode = balanceMode;
    }

    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }

    public int getBalanceMode()
    {
        return balanceMode;
    }
}
