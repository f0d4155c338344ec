package com.quatator.intkit.analytics;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A GET on a servlet as the web container makes it: request parameters, an optional session, and the
 * response's status, content type and body kept for the test.
 */
public final class ServletCall {

    public int status = 200;
    public String contentType;
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** Runs doGet of the servlet (initialised with an empty context) on the given URI and parameters. */
    public static ServletCall get(HttpServlet servlet, String uri, Map<String, String> parameters, boolean withSession) throws Exception {
        ServletCall call = new ServletCall();
        ServletContext context = proxy(ServletContext.class, (name, args) -> null);
        servlet.init(proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? context : null));
        HttpSession session = withSession ? proxy(HttpSession.class, (name, args) -> null) : null;
        HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return "GET";
                case "getParameter": return parameters.get(args[0]);
                case "getSession": return session;
                case "getRequestURI": return uri;
                case "getContextPath": return "";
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
                case "setContentType": call.contentType = (String) args[0]; return null;
                case "getOutputStream": return out;
                case "getWriter": return writer;
                default: return null;
            }
        });
        servlet.service(request, response);
        writer.flush();
        return call;
    }

    public String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(ServletCall.class.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> handler.handle(method.getName(), args));
    }
}
