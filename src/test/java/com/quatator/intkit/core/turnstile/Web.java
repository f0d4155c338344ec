package com.quatator.intkit.core.turnstile;

import com.quatator.intkit.core.security.filter.IntKitSecurityFilter;
import com.quatator.security.profile.impl.SecurityProfileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * POSTs to a servlet as the container does, in a session where agent1 logged in through the portal filter.
 */
final class Web {

    int status = 200;
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    static final Map<String, Object> SESSION = new HashMap<>();

    /** Logs agent1 in: the portal filter with the UID cookie and the password keeps the profile in the session. */
    static void login() throws Exception {
        Filter filter = new IntKitSecurityFilter();
        filter.init(proxy(FilterConfig.class, (name, args) -> null));
        filter.doFilter(request(null, null, Map.of("PASSWORD", "agent1pw")), new Web().response(), (req, resp) -> { });
    }

    static Web post(HttpServlet servlet, String contentType, byte[] content, Map<String, String> parameters) throws Exception {
        Web call = new Web();
        servlet.service(request(contentType, content, parameters), call.response());
        return call;
    }

    /** A multipart post of the GUID field and the files (name, content). */
    static byte[] multipart(String guid, Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String head = "--XB\r\nContent-Disposition: form-data; name=\"GUID\"\r\n\r\n" + guid + "\r\n";
        out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        files.forEach((name, bytes) -> {
            out.writeBytes(("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(bytes);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        });
        out.writeBytes("--XB--\r\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static HttpServletRequest request(String contentType, byte[] content, Map<String, String> parameters) {
        ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
        ServletInputStream input = new ServletInputStream() {
            public int read() { return in.read(); }
            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpSession session = proxy(HttpSession.class, (name, args) -> "getAttribute".equals(name) ? SESSION.get(args[0])
                : "setAttribute".equals(name) ? SESSION.put((String) args[0], args[1]) : null);
        Map<String, Object> attributes = new HashMap<>();
        return proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return "POST";
                case "getContentType": return contentType;
                case "getContentLength": return content == null ? 0 : content.length;
                case "getInputStream": return input;
                case "getParameter": return parameters.get(args[0]);
                case "getCookies": return new Cookie[] {new Cookie("UID", "agent1")};
                case "getRequestURI": case "getServletPath": return "/FileUploadServlet";
                case "getContextPath": return "";
                case "getSession": return session;
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                default: return null;
            }
        });
    }

    private HttpServletResponse response() {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        return proxy(HttpServletResponse.class, (name, args) -> {
            switch (name) {
                case "setStatus": status = (Integer) args[0]; return null;
                case "getOutputStream": return out;
                case "getWriter": return new PrintWriter(body, true) {
                    @Override public void write(String s) { super.write(s); flush(); }
                };
                default: return null;
            }
        });
    }

    static boolean loggedIn() {
        return SESSION.get(SecurityProfileManager.PROFILE_ATTRIBUTE) != null;
    }

    interface Handler {
        Object handle(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(Web.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = handler.handle(method.getName(), args);
            Class<?> returns = method.getReturnType();
            return value == null && returns.isPrimitive() && returns != void.class
                    ? (returns == boolean.class ? Boolean.FALSE : Integer.valueOf(0)) : value;
        });
    }
}
