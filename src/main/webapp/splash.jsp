<%@ page contentType="text/html; charset=UTF-8" %>
<% Object to = request.getAttribute("javax.servlet.forward.request_uri"); %>
<html><body>
<h1>Welcome</h1>
<a href="<%= to == null ? "/" : to %>">Continue</a>
</body></html>
