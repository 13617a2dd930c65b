<%@ page contentType="text/html; charset=UTF-8" import="com.dc.esb.monitor.demo.utils.MessageBean" %>
<%-- The demo provider's answers: RespServlet sets the answer of the protocol chosen and comes back here. --%>
<html>
<head><title>provider</title></head>
<body>
<form method="post" action="../RespServlet">
  <select name="selOutPro">
    <option>TCP</option><option>HTTP</option><option>WS</option><option>JMS</option>
  </select>
  <textarea name="params"></textarea>
  <input type="submit" value="save"/>
</form>
<table>
  <tr><td>TCP</td><td><%= MessageBean.tcpResp %></td></tr>
  <tr><td>HTTP</td><td><%= MessageBean.httpResp %></td></tr>
  <tr><td>WS</td><td><%= MessageBean.wsResp %></td></tr>
  <tr><td>JMS</td><td><%= MessageBean.mqResp %></td></tr>
</table>
</body>
</html>
