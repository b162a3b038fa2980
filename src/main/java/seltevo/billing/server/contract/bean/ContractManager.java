/*
 * Looks up a contract's limit and balance mode by ID on a caller-owned connection, turning SQL
 * failures into BGException.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ContractManager
{
    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Договор по ИД; null, если его нет.
     */
    public Contract getContractById( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT balance_limit, balance_mode FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read. With no row the method returns null instead of
            // throwing, so callers must check the result.
            return rs.next() ? new Contract( rs.getBigDecimal( 1 ), rs.getInt( 2 ) ) : null;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
