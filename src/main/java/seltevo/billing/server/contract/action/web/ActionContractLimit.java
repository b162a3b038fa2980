/*
 * Serves a contract's balance-limit page and lets the client lower that limit for a number of
 * days. execute puts the current limit, the limit movements for a requested year and month, the
 * contract's limit parameters and a fresh random token into dataMap for the page. lowLimit
 * compares the posted token with the one kept in the session to ignore a repeated submission. It
 * then checks the amount and day count against the parameters, lowers the limit and publishes
 * three events. It always ends by calling execute, so the page is rebuilt, and a validation
 * failure becomes a "message" entry rather than an exception.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.event.events.ContractLimitUserLow;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.common.Utils;

public class ActionContractLimit extends AbstractAction
{
    /**
     * Noun form of "day" for counts 1 to 10, handed to the page: 1 takes the singular, 2 to 4 one
     * plural form, 5 to 10 another.
     */
    private static final Map<Integer, String> dMap = new HashMap<Integer, String>();

    static
    {
        dMap.put(1, " день");
        dMap.put(2, " дня");
        dMap.put(3, " дня");
        dMap.put(4, " дня");
        dMap.put(5, " дней");
        dMap.put(6, " дней");
        dMap.put(7, " дней");
        dMap.put(8, " дней");
        dMap.put(9, " дней");
        dMap.put(10, " дней");
    }

    @Override
    public void execute() throws BGException
    {
        // Defaults the result to JSP rendering only when the caller gave no content type.
        if (context.getRequest().getParameter("contentType") == null)
            context.getRequest().setAttribute("contentType", ActionResultContentType.jsp);

        Calendar now = new GregorianCalendar();
        int yy = req.getInt("year", now.get(Calendar.YEAR));
        // Calendar months are zero-based, so one is added; January becomes month 1.
        int mm = req.getInt("month", now.get(Calendar.MONTH) + 1);

        LimitManager limitManager = new LimitManager(con);
        ContractManager contractManager = new ContractManager(con);

        Contract contract = contractManager.getContractById(cid);

        dataMap.put("limit", contract.getBalanceLimit());
        dataMap.put("moveList", limitManager.getUserLimitMove(cid, yy, mm));

        // A BGMessageException is shown as a message while the rest of the page still renders; a
        // null parameter set simply leaves the key absent.
        try
        {
            ContractLimitParameters contractLimitParameters = limitManager.getContractLimitParameters(setup, contract);
            if (contractLimitParameters != null)
                dataMap.put("contractLimitParameters", contractLimitParameters);
        }
        catch (BGMessageException ex)
        {
            dataMap.put("message", ex.getMessage());
        }

        dataMap.put("year", yy);
        dataMap.put("month", mm);

        dataMap.put("dMap", dMap);

        // A new token is issued on every render; lowLimit compares the one posted back with the
        // session copy to detect a resubmitted form.
        dataMap.put("rand", Utils.guid());
    }

    public void lowLimit() throws BGException
    {
        int days = req.getInt("days", 0);
        // The sign is dropped, so -500 and 500 both ask to lower the limit by 500.
        BigDecimal summ = req.getBigDecimal("summ", BigDecimal.ZERO).abs();
        String requestRand = req.get("rand");

        String sessionRand = (String) context.getRequest().getSession().getAttribute("rand");
        // A token equal to the stored one means this form was already processed, so only the page
        // is rebuilt.
        if (Utils.notBlankString(sessionRand) && requestRand.equals(sessionRand))
        {
            execute();
            return;
        }
        // Stored before any checks, so even a rejected submission cannot be replayed with the same
        // token.
        context.getRequest().getSession().setAttribute("rand", requestRand);

        LimitManager limitManager = new LimitManager(con);
        ContractManager contractManager = new ContractManager(con);

        Contract contract = contractManager.getContractById(cid);

        try
        {
            ContractLimitParameters contractLimitParameters = limitManager.getContractLimitParameters(setup, contract);

            // A zero amount, non-positive days or missing parameters skip the change without a
            // message and just re-render.
            if (contractLimitParameters != null && summ.compareTo(BigDecimal.ZERO) > 0 && days > 0)
            {
                if (contract.getBalanceMode() == 1)
                {
                    if (summ.compareTo(contractLimitParameters.getMinSumm()) < 0 || summ.compareTo(contractLimitParameters.getMaxSumm()) > 0)
                        throw new BGMessageException("Сумма должна быть в пределах от " + Utils.formatBigDecimalSumm(contractLimitParameters.getMinSumm()) + " до " + Utils.formatBigDecimalSumm(contractLimitParameters.getMaxSumm()));

                    if (days < contractLimitParameters.getMinDays() || days > contractLimitParameters.getMaxDays())
                        throw new BGMessageException("Количество дней должно быть в пределах от " + contractLimitParameters.getMinDays() + " до " + contractLimitParameters.getMaxDays());

                    // Example: limit 0, minimum limit -1000; lowering by 500 gives -500 and
                    // passes, while lowering by 1500 gives -1500 and is refused.
                    if (contract.getBalanceLimit().subtract(summ).compareTo(contractLimitParameters.getMinLimit()) < 0)
                        throw new BGMessageException("Понижение лимита ниже " + Utils.formatBigDecimalSumm(contractLimitParameters.getMinLimit()) + " невозможно.");

                    limitManager.lowLimit(cid, summ, days);
                    // Reloaded so the events carry the limit after lowering, not the old value.
                    contract = contractManager.getContractById(cid);

                    context.publishAfterCommit(new ContractLimitUserLow(userId, cid, summ, days));
                    context.publishAfterCommit(new SystemLimitChangedEvent(cid, contract.getBalanceLimit()));
                    context.publishAfterCommit(new LimitChangedEvent(cid, contract.getBalanceLimit()));
                }
            }
        }
        catch (BGMessageException ex)
        {
            dataMap.put("message", ex.getMessage());
        }

        // Runs on success and failure alike, so the page shows the stored limit and any message.
        execute();
    }
}
