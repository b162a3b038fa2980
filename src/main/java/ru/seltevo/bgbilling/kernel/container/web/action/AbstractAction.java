package ru.seltevo.bgbilling.kernel.container.web.action;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Web-действие. Поля заполняет ActionServlet; данные dataMap становятся атрибутами запроса для JSP.
 */
public abstract class AbstractAction
{
    protected ActionContext context;
    protected ActionRequest req;
    /** Соединение действия; транзакцию фиксирует ActionServlet. */
    protected Connection con;
    protected Setup setup;
    protected Map<String, Object> dataMap = new HashMap<>();
    /** ИД пользователя; 0 - страница абонента. */
    protected int userId;
    protected int cid;

    public abstract void execute() throws BGException;
}
