// Stand-in for the host platform's side of the forms upload calls that a platform page makes: a page image (T7) and a new
// account from a staged response (T9).
package com.quatator.host;

import com.quatator.account.model.IAccount;
import com.quatator.intkit.core.turnstile.TurnstileFileManager;
import com.quatator.intkit.core.turnstile.TurnstileWorkflowManager;
import com.quatator.security.profile.ISecurityProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * {@code turnstile TurnstileFileManager <workItemId> <fileName> <page> <out.png>}: readSnippetImage into the file.
 * {@code turnstile TurnstileWorkflowManager <guid>}: createAccount from the user's staged response, committed.
 */
final class HostTurnstile {

    private HostTurnstile() {
    }

    static void run(Object plugin, String[] args) throws Exception {
        if (plugin instanceof TurnstileFileManager) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ((TurnstileFileManager) plugin).readSnippetImage(png, Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
            Files.write(new File(args[3]).toPath(), png.toByteArray());
            BufferedImage image = png.size() == 0 ? null : ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
            System.out.println("Page image " + args[1] + " page " + args[2] + " of work item " + args[0] + ": " + png.size()
                    + " bytes" + (image == null ? " (none stored)" : ", PNG " + image.getWidth() + "x" + image.getHeight()) + " -> " + args[3]);
        } else {
            TurnstileWorkflowManager manager = (TurnstileWorkflowManager) plugin;
            ISecurityProfile profile = HostLists.profile();
            org.jdom2.Document response = manager.getTurnstileResponse(args[0], profile);
            if (response == null) {
                System.out.println("No staged response " + args[0] + " for " + profile.getSubject().getLoginId());
                return;
            }
            IAccount account = manager.createAccount(response, args[0], profile);
            manager.getDatabaseResourceAgent().commit(manager);
            manager.getDatabaseResourceAgent().closeDatabaseResources(manager);
            System.out.println("Account " + account.getWorkItemId() + " created from " + args[0] + ": " + account.getEntityName()
                    + " (transaction " + account.getTransactionId() + ")");
            System.out.println(account.getDataCollection() == null ? "" : account.getDataCollection().getXMLDocument());
        }
    }
}
