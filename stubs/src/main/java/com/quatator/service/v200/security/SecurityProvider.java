// Stand-in for the host platform's com.quatator.service.v200.security.SecurityProvider: the sign-in directory (users, user groups, licences) read from a data file.
package com.quatator.service.v200.security;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.resource.FileResource;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;
import com.quatator.ws.soap.SOAPFaultCode;

import java.io.IOException;
import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The back-end sign-in directory. It answers from the XML file named by the setting
 * {@code security.signin_directory} (a class-path resource, or a file path): {@code <user>} elements (attributes
 * id, name, password, fullName, emailAddress, accountLocked, accountExpired, passwordExpired, isProducer; children
 * {@code <role name>} and {@code <userGroup id isPrimary>} with their own {@code <role name>}), the tree of
 * {@code <userGroup>} elements (with {@code <roles>} and {@code <children>}) and {@code <license>} elements.
 */
public class SecurityProvider {

    private static Element directory() throws ServiceException {
        String name = AppProperties.getAppProperties().getStringProperty("security.signin_directory", "signin-directory.xml");
        FileResource file = new FileResource(new java.io.File(name).isFile() ? name : "(asResource)" + name);
        try (InputStream in = file.open()) {
            return new SAXBuilder().build(in).getRootElement();
        } catch (IOException | JDOMException e) {
            throw new ServiceException(SOAPFaultCode.Receiver, "Sign-in directory unreadable: " + name + ": " + e.getMessage());
        }
    }

    private static Element findUser(Element directory, String loginId) {
        for (Element user : directory.getChildren("user")) {
            if (user.getAttributeValue("name").equals(loginId)) {
                return user;
            }
        }
        return null;
    }

    private static Element findGroup(Element parent, String id) {
        for (Element group : parent.getChildren("userGroup")) {
            if (id.equals(group.getAttributeValue("id"))) {
                return group;
            }
            Element children = group.getChild("children");
            Element found = children == null ? null : findGroup(children, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Element subject(Element user) {
        Element subject = new Element("subject");
        subject.setAttribute("id", user.getAttributeValue("id"));
        subject.setAttribute("name", user.getAttributeValue("name"));
        for (String field : new String[] {"fullName", "emailAddress", "accountLocked", "accountExpired",
                "passwordExpired", "isProducer"}) {
            if (user.getAttributeValue(field) != null) {
                subject.addContent(new Element(field).setText(user.getAttributeValue(field)));
            }
        }
        return subject;
    }

    private static Element roles(Element holder) {
        Element roles = new Element("roles");
        for (Element role : holder.getChildren("role")) {
            roles.addContent(new Element("role").setAttribute("name", role.getAttributeValue("name")));
        }
        return roles;
    }

    /**
     * @param password checked when given
     * @return the user's profile: {@code subject}, {@code roles.role}, {@code userGroups.userGroup} (with id, name,
     *         isPrimary and the user's roles in the group)
     * @throws ServiceException a Sender fault for an unknown user or a wrong password
     */
    public APDataCollection getSecurityProfile(String loginId, String password, boolean unused) throws ServiceException {
        Element directory = directory();
        Element user = loginId == null ? null : findUser(directory, loginId);
        if (user == null) {
            throw new ServiceException(SOAPFaultCode.Sender, "Unknown user: " + loginId);
        }
        if (password != null && !password.equals(user.getAttributeValue("password"))) {
            throw new ServiceException(SOAPFaultCode.Sender, "Wrong password for user: " + loginId);
        }
        Element profile = new Element("securityProfile");
        profile.addContent(subject(user));
        profile.addContent(roles(user));
        Element groups = new Element("userGroups");
        for (Element membership : user.getChildren("userGroup")) {
            Element group = findGroup(directory, membership.getAttributeValue("id"));
            Element userGroup = new Element("userGroup");
            userGroup.setAttribute("id", membership.getAttributeValue("id"));
            userGroup.setAttribute("name", group == null ? membership.getAttributeValue("id") : group.getAttributeValue("name"));
            userGroup.setAttribute("isPrimary", membership.getAttributeValue("isPrimary", "0"));
            userGroup.addContent(roles(membership));
            groups.addContent(userGroup);
        }
        profile.addContent(groups);
        return new APDataCollection("securityProfile", new Document(profile));
    }

    /**
     * @return {@code subject} elements (as in the profile) of the users who belong to the group
     */
    public APDataCollection getUsersForUserGroup(Id userGroupId) throws ServiceException {
        Element subjects = new Element("subjects");
        for (Element user : directory().getChildren("user")) {
            for (Element membership : user.getChildren("userGroup")) {
                if (membership.getAttributeValue("id").equals(userGroupId.asString())) {
                    subjects.addContent(subject(user));
                }
            }
        }
        return new APDataCollection("subjects", new Document(subjects));
    }

    /**
     * @return the user group tree: the root's children are the top-level {@code userGroup} elements
     */
    public Document getUserGroups() throws ServiceException {
        Element groups = new Element("userGroups");
        for (Element group : directory().getChildren("userGroup")) {
            groups.addContent(group.clone());
        }
        return new Document(groups);
    }

    /**
     * @return the {@code license} elements (id, name, lob, state, expirationDate)
     */
    public APDataCollection getLicensingInfo() throws ServiceException {
        Element licenses = new Element("licenses");
        for (Element license : directory().getChildren("license")) {
            licenses.addContent(license.clone());
        }
        return new APDataCollection("licenses", new Document(licenses));
    }
}
