<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="ru_RU"/>
<c:set var="action" value="seltevo.billing.server.contract.action.web.ActionContractLimit"/>
<html>
<head><title>Кредитный лимит</title></head>
<body>
<h2>Кредитный лимит: ${limit}</h2>

<form method="get" action="action">
    <input type="hidden" name="action" value="${action}"/>
    <input type="hidden" name="cid" value="${param.cid}"/>
    Понижения лимита за
    <select name="month">
        <c:forEach begin="1" end="12" var="m">
            <option value="${m}" ${m == month ? 'selected' : ''}>${m}</option>
        </c:forEach>
    </select>
    <input type="text" name="year" value="${year}" size="4"/>
    <input type="submit" value="Показать"/>
</form>
<table border="1">
    <tr><th>Время</th><th>Сумма</th><th>Дней</th></tr>
    <c:forEach items="${moveList}" var="move">
        <tr><td><fmt:formatDate value="${move.time}" pattern="dd.MM.yyyy HH:mm:ss"/></td><td>${move.summ}</td><td>${move.days}</td></tr>
    </c:forEach>
</table>

<c:if test="${not empty message}"><p class="message">${message}</p></c:if>

<c:if test="${not empty contractLimitParameters}">
    <c:set var="p" value="${contractLimitParameters}"/>
    <p>Понизить лимит можно на сумму от ${p.minSumm} до ${p.maxSumm}, на срок от ${p.minDays} до ${p.maxDays} дней;
        лимит не может стать ниже ${p.minLimit}.</p>
    <form method="post" action="action">
        <input type="hidden" name="action" value="${action}"/>
        <input type="hidden" name="method" value="lowLimit"/>
        <input type="hidden" name="cid" value="${param.cid}"/>
        <input type="hidden" name="rand" value="${rand}"/>
        Сумма: <input type="text" name="summ"/>
        Срок: <select name="days">
            <c:forEach begin="${p.minDays}" end="${p.maxDays}" var="d">
                <option value="${d}">${d}${dMap[d]}</option>
            </c:forEach>
        </select>
        <input type="submit" value="Понизить лимит"/>
    </form>
</c:if>
</body>
</html>
