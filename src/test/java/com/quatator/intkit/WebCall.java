/*
 * Simulates one servlet-container request in-process for tests. Every container interface is a
 * dynamic proxy from proxy(), whose handler answers by method name using the public fields and
 * constructor values. run() builds the context, config and response, then either calls the chain
 * directly or hands it to the filter. The chain records that it was reached and the profile
 * attribute, then initialises and serves the servlet. Tests set uid, query, session or attributes
 * before run and read status, type, headers, body, forwardedTo, passed and profile afterwards.
 */
package com.quatator.intkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request as the web container makes it (URI, query, parameters, UID cookie, body, attributes, session), through an
 * optional filter to an optional servlet; keeps the response's status, content type, headers and body, the forward
 * target, and whether (with which profile) the filter let the request through.
 */
public final class WebCall {

    public String uid;
    public String query;
    public byte[] content;
    /** The session's attributes; null: no session until the code asks for one. */
    public Map<String, Object> session;
    public final Map<String, Object> attributes = new HashMap<>();
    public int status = 200;
    public String type;
    public String forwardedTo;
    public boolean passed;
    public Object profile;
    public final Map<String, String> headers = new HashMap<>();
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final String uri;
    private final String contentType;
    private final Map<String, String> parameters;
    private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));

    /** A GET, or with a content type a POST of the text. */
    public WebCall(String uri, String contentType, String text, Map<String, String> parameters) {
        this.uri = uri;
        this.contentType = contentType;
        this.content = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        this.parameters = parameters;
    }

    /** Runs the filter (init parameter profile_manager_class = manager), then the servlet if it is let through. */
    public WebCall run(Filter filter, String manager, Servlet servlet) throws Exception {
        // The context answers only getRequestDispatcher. Any call on the returned dispatcher,
        // forward or include, records the path that was asked for in forwardedTo.
        ServletContext context = proxy(ServletContext.class, (name, args) -> "getRequestDispatcher".equals(name)
                ? proxy(RequestDispatcher.class, (n, a) -> forwardedTo = (String) args[0]) : null);
        // getServletContext returns the context. Any other config call, such as getInitParameter,
        // returns the manager string whatever name is asked for.
        Handler config = (name, args) -> "getServletContext".equals(name) ? context : manager;
        FilterChain chain = (req, resp) -> {
            passed = true;
            // Captures whatever the filter stored under SECURITY_PROFILE_ID at the moment it let
            // the request through.
            profile = req.getAttribute("SECURITY_PROFILE_ID");
            if (servlet != null) {
                // The servlet is initialised on every run, just before it serves.
                servlet.init(proxy(ServletConfig.class, config));
                servlet.service(req, resp);
            }
        };
        ServletOutputStream out = new ServletOutputStream() {
            // Bytes written through the output stream land in the same body buffer as the writer's
            // text.
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "setStatus": status = (Integer) args[0]; return null;
                case "setContentType": type = (String) args[0]; return null;
                // setHeader keeps only the last value per name, and addHeader is not recorded at
                // all.
                case "setHeader": return headers.put((String) args[0], (String) args[1]);
                case "getOutputStream": return out;
                case "getWriter": return writer;
                default: return null;
            }
        });
        // Without a filter the chain runs directly, so passed is always true.
        if (filter == null) {
            chain.doFilter(request(), response);
        } else {
            filter.init(proxy(FilterConfig.class, config));
            filter.doFilter(request(), response, chain);
        }
        // The writer buffers its output, so it must be flushed before text() reads the body.
        writer.flush();
        return this;
    }

    public HttpServletRequest request() {
        // Each request() call gets a fresh stream over content, and null content reads as empty
        // with length 0.
        ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
        ServletInputStream input = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpSession httpSession = proxy(HttpSession.class, (name, args) -> "getAttribute".equals(name)
                ? session.get(args[0]) : "setAttribute".equals(name) ? session.put((String) args[0], args[1]) : null);
        return proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                // Any content type makes the request a POST; a null content type makes it a GET.
                case "getMethod": return contentType == null ? "GET" : "POST";
                case "getContentType": return contentType;
                case "getContentLength": return content == null ? 0 : content.length;
                case "getInputStream": return input;
                // The servlet path is the whole URI because the context path is "".
                case "getRequestURI": case "getServletPath": return uri;
                case "getRequestURL": return new StringBuffer("http://localhost" + uri);
                case "getQueryString": return query;
                case "getContextPath": return "";
                case "getRemoteAddr": return "localhost";
                // With no uid set there are no cookies at all, and null is returned as a container
                // does.
                case "getCookies": return uid == null ? null : new Cookie[] {new Cookie("UID", uid)};
                case "getParameter": return parameters.get(args[0]);
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "getSession":
                    // getSession() (args null) and getSession(true) create the map.
                    // getSession(false) returns null until one of them has been called.
                    if (session == null && (args == null || (Boolean) args[0])) {
                        session = new HashMap<>();
                    }
                    return session == null ? null : httpSession;
                default: return null;
            }
        });
    }

    public String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    /** An object of the interface whose methods the handler answers (false or 0 where it gives no primitive). */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(WebCall.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = handler.handle(method.getName(), args);
            Class<?> returns = method.getReturnType();
            // A null answer for a primitive return type would fail when unboxed, so boolean
            // methods get false and int methods such as getContentLength get 0.
            return value == null && returns.isPrimitive() && returns != void.class
                    ? (returns == boolean.class ? Boolean.FALSE : Integer.valueOf(0)) : value;
        });
    }
}
