<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The console's login page; LoginServlet (/login) checks the user and goes on to index.iface. --%>
<html>
<head><title>ESB Console</title></head>
<body>
<% Object msg = session.getAttribute("login_response_msg");
   if (msg != null) { session.removeAttribute("login_response_msg"); %>
<p class="error"><%= String.valueOf(msg).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
<% } %>
<form method="post" action="login">
  <label>用户名 <input type="text" name="username"/></label>
  <label>密码 <input type="password" name="password"/></label>
  <input type="submit" value="登录"/>
</form>
</body>
</html>
