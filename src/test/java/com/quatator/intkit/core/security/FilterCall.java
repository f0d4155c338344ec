package com.quatator.intkit.core.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request through a security filter as the web container makes it (cookie, parameters, SOAP body, session), to an
 * optional servlet behind it; keeps the status, headers, forward target, body and the profile the request carried.
 */
final class FilterCall {

    int status = 200;
    String forwardedTo;
    boolean passed;
    Object profile;
    final Map<String, Object> attributes = new HashMap<>();
    final Map<String, String> headers = new HashMap<>();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    static FilterCall run(Filter filter, String managerClass, String uri, String uid, Map<String, String> parameters,
            String soapEnvelope, boolean withSession, Servlet servlet) throws Exception {
        FilterCall call = new FilterCall();
        ServletContext context = proxy(ServletContext.class, (name, args) -> "getRequestDispatcher".equals(name)
                ? proxy(RequestDispatcher.class, (n, a) -> call.forwardedTo = (String) args[0]) : null);
        filter.init(proxy(FilterConfig.class, (name, args) -> "getServletContext".equals(name) ? context
                : "getInitParameter".equals(name) && "profile_manager_class".equals(args[0]) ? managerClass : null));
        Map<String, Object> sessionAttributes = new HashMap<>();
        HttpSession session = proxy(HttpSession.class, (name, args) -> "getAttribute".equals(name)
                ? sessionAttributes.get(args[0]) : "setAttribute".equals(name) ? sessionAttributes.put((String) args[0], args[1]) : null);
        byte[] content = soapEnvelope == null ? new byte[0] : soapEnvelope.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        ServletInputStream input = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        boolean[] hasSession = {withSession};
        HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return soapEnvelope == null ? "GET" : "POST";
                case "getContentType": return soapEnvelope == null ? null : "application/soap+xml; charset=utf-8";
                case "getInputStream": return input;
                case "getRequestURI": return uri;
                case "getRequestURL": return new StringBuffer("http://localhost" + uri);
                case "getServletPath": return uri;
                case "getContextPath": return "";
                case "getRemoteAddr": return "127.0.0.1";
                case "getLocale": return Locale.US;
                case "getCookies": return uid == null ? null : new Cookie[] {new Cookie("UID", uid)};
                case "getParameter": return parameters.get(args[0]);
                case "getAttribute": return call.attributes.get(args[0]);
                case "setAttribute": return call.attributes.put((String) args[0], args[1]);
                case "getSession":
                    hasSession[0] |= args == null || (Boolean) args[0];
                    return hasSession[0] ? session : null;
                default: return null;
            }
        });
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(call.body, StandardCharsets.UTF_8));
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { call.body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "setStatus": call.status = (Integer) args[0]; return null;
                case "setHeader": return call.headers.put((String) args[0], (String) args[1]);
                case "getOutputStream": return out;
                case "getWriter": return writer;
                default: return null;
            }
        });
        filter.doFilter(request, response, (req, resp) -> {
            call.passed = true;
            call.profile = req.getAttribute("SECURITY_PROFILE_ID");
            if (servlet != null) {
                servlet.service(req, resp);
            }
        });
        writer.flush();
        return call;
    }

    String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(FilterCall.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = handler.handle(method.getName(), args);
            Class<?> returns = method.getReturnType();
            if (value == null && returns.isPrimitive()) {
                return returns == boolean.class ? Boolean.FALSE : returns == void.class ? null : Integer.valueOf(0);
            }
            return value;
        });
    }
}
