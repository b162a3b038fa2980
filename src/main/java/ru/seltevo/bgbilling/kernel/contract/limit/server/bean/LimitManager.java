/*
 * Reads, checks and applies a contract's limit lowerings on a connection owned by the caller,
 * which also commits and closes it. getUserLimitMove lists one month's rows from
 * contract_limit_low. getContractLimitParameters turns the contract.limit.low.* settings into
 * bounds. lowLimit subtracts from balance_limit and records the row, so both writes share the
 * caller's transaction.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.UserLimitMove;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.contract.bean.Contract;

public class LimitManager
{
    private final Connection con;

    public LimitManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Понижения лимита договора за месяц (1-12) года.
     */
    public List<UserLimitMove> getUserLimitMove( int cid, int year, int month )
        throws BGException
    {
        // LocalDate.of throws DateTimeException for a month outside 1-12, and nothing here catches
        // it. The range is half-open: for 2025 and 3, a row at 2025-03-31 23:59:59 is included and
        // one at 2025-04-01 00:00:00 is not.
        LocalDate from = LocalDate.of( year, month, 1 );
        List<UserLimitMove> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT time, summ, days FROM contract_limit_low WHERE cid=? AND time>=? AND time<? ORDER BY time" ) )
        {
            ps.setInt( 1, cid );
            ps.setObject( 2, from );
            ps.setObject( 3, from.plusMonths( 1 ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( new UserLimitMove( rs.getTimestamp( 1 ), rs.getBigDecimal( 2 ), rs.getInt( 3 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Пределы понижения лимита из настроек contract.limit.low.*; null, если их там нет.
     */
    public ContractLimitParameters getContractLimitParameters( Setup setup, Contract contract )
        throws BGMessageException
    {
        String prefix = "contract.limit.low.";
        // Only minSumm decides whether lowering is configured. If it is set but another key is
        // missing, parseInt of null or new BigDecimal of null fails and becomes the message
        // exception below.
        if( setup.get( prefix + "minSumm" ) == null )
        {
            return null;
        }
        try
        {
            return new ContractLimitParameters( new BigDecimal( setup.get( prefix + "minSumm" ) ), new BigDecimal( setup.get( prefix + "maxSumm" ) ),
                new BigDecimal( setup.get( prefix + "minLimit" ) ), Integer.parseInt( setup.get( prefix + "minDays" ) ), Integer.parseInt( setup.get( prefix + "maxDays" ) ) );
        }
        catch( NumberFormatException | NullPointerException e )
        {
            throw new BGMessageException( "Неверно заданы параметры понижения лимита в настройках." );
        }
    }

    /**
     * Понижает лимит договора на summ и записывает понижение; фиксирует транзакцию вызывающий код.
     */
    public void lowLimit( int cid, BigDecimal summ, int days )
        throws BGException
    {
        try( PreparedStatement update = con.prepareStatement( "UPDATE contract SET balance_limit=balance_limit-? WHERE id=?" );
             PreparedStatement insert = con.prepareStatement( "INSERT INTO contract_limit_low (cid, time, summ, days) VALUES (?, NOW(), ?, ?)" ) )
        {
            // The limit drops by summ, so 300 on a limit of 0 leaves -300. Both statements stand
            // or fall together only while the caller keeps auto-commit off.
            update.setBigDecimal( 1, summ );
            update.setInt( 2, cid );
            update.executeUpdate();
            insert.setInt( 1, cid );
            insert.setBigDecimal( 2, summ );
            insert.setInt( 3, days );
            insert.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
