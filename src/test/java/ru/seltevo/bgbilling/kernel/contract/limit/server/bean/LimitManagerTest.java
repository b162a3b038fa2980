/*
 * Checks that LimitManager reads the lower-limit maxDays setting from the Setup returned by
 * Setup.getSetup(), giving 10 for the stored value "10", and that a non-numeric value makes it
 * throw a BGMessageException with a fixed message.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;

class LimitManagerTest
{
    @Test
    void limitParametersThatAreNotNumbersGiveMessage()
        throws Exception
    {
        Setup setup = Setup.getSetup();
        LimitManager limitManager = new LimitManager( null );
        assertEquals( 10, limitManager.getContractLimitParameters( setup, null ).getMaxDays() );
        // A word in place of digits is stored, so reading the parameters must fail.
        setup.set( "contract.limit.low.maxDays", "десять" );
        try
        {
            assertEquals( "Неверно заданы параметры понижения лимита в настройках.",
                assertThrows( BGMessageException.class, () -> limitManager.getContractLimitParameters( setup, null ) ).getMessage() );
        }
        finally
        {
            // Runs in finally so "10" is put back even when an assertion fails.
            setup.set( "contract.limit.low.maxDays", "10" );
        }
    }
}
