/*
 * Handles POST requests from the file upload page and answers each with a JSON string. It first
 * looks up a security profile for the session; with one, it builds the helper through
 * AbstractFileUploadHelper.get() and routes on the requestType parameter; without one, it answers
 * 410 with a logon URL. A helper result that is not null is written to the client and the method
 * returns. An APException, an unknown requestType or a null result all end in a 500 response with
 * a generic message.
 */
package com.quatator.intkit.core.fileupload;

import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.servlets.base.RequestHelper;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet implementation class FileUploadServlet
 * 
 */
public class FileUploadServlet extends HttpServlet {

    private static final long serialVersionUID = -2686949052844681688L;
    /**
     * The logger is named after the package of RequestHelper, not this class's package.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(RequestHelper.class.getPackage().getName());

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        // This is an Error, not an exception, so it leaves doGet and goes to the container.
        throw new IllegalAccessError("Cannot access this page through get method");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        String response = null;
        try {
            // getSession() creates a session if none exists, so a null profile here stands for an
            // expired or unauthenticated session.
            ISecurityProfile profile = SecurityProfileManager.get().acquire(req.getSession());
            if (null != profile) {
                AbstractFileUploadHelper requestHelper = AbstractFileUploadHelper.get();
                String requestType = req.getParameter("requestType");
                // A missing requestType means the request is the upload itself.
                if (requestType == null) {
                    response = requestHelper.processRequest(req, res);
                } else {
                    // The matches are case-sensitive; "Count", for example, matches no branch,
                    // leaves response null and ends in the 500 reply.
                    if (requestType.equals("count"))
                        response = requestHelper.getStagedCount(req, res);
                    else if (requestType.equals("list"))
                        response = requestHelper.getStagedList(req, res);
                    else if (requestType.equals("delete"))
                        response = requestHelper.deleteStagedItem(req, res);
                    else if (requestType.equals("forms"))
                        response = requestHelper.getFormsProcessed(req, res);
                    else if (requestType.equals("createworkitems"))
                        response = requestHelper.createWorkItems(req, res);
                    else if (requestType.equals("createworkitemsandaccount"))
                        response = requestHelper.createWorkItemsAndAccount(req, res);
                    else if (requestType.equals("pingsession")) {
                        // This branch is reached only after the profile check, so its fixed
                        // success message confirms that the session is still live without calling
                        // the helper.
                        StringBuffer json = new StringBuffer();
                        json.append("{\"message\": \"success\"}");
                        response = json.toString();
                    }
                }
            } else {
                res.setStatus(HttpServletResponse.SC_GONE);
                StringBuffer json = new StringBuffer();
                // For the context path "/app", the URL is "/app/DisplayLogonForm".
                String logonUrl = req.getContextPath() + "/DisplayLogonForm";
                json.append("{\"message\": \"session\",\"url\": \"" + logonUrl + "\"}");
                response = json.toString();
            }
            if (response != null)
            {
                PrintWriter out = res.getWriter();
                out.write(response);
                // Returning here skips the error block below; a null result from a helper falls
                // through to that block instead.
                return;
            }
        } catch (APException e) {
            // The client gets only the generic 500 message below, not the exception text.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            response = null;
        }
        if (null == response) {
            try {
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                StringBuffer json = new StringBuffer();
                json.append("{\"message\": \"The request can not be processed.\"}");
                PrintWriter out = res.getWriter();
                out.write(json.toString());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

}
