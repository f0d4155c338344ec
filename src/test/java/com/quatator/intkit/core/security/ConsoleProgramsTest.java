/*
 * Runs two console programs through their main methods. The first writes a batch user file, which
 * is read back with a credentials agent both with the password kept encrypted and with it
 * decrypted; the same test then checks that a malformed user id is refused. Another test feeds
 * readUser a serialized object of another class and expects the read to be rejected. The second
 * program prints encrypted forms of a user id and a backend password, and its output is captured
 * from System.out.
 */
package com.quatator.intkit.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.intkit.core.security.batch.BatchUser;
import com.quatator.intkit.core.security.batch.BatchUserConsoleApp;
import com.quatator.intkit.core.security.batch.BatchUserManager;
import com.quatator.intkit.core.security.encryption.SSOAssistant;
import com.quatator.resource.FileResource;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.encryption.EncryptionAgentFactory;
import com.quatator.security.encryption.IEncryptionAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * C6 (BatchUserConsoleApp) and C7 (SSOAssistant) run from their main methods.
 */
public class ConsoleProgramsTest {

    @Test
    public void batchUserFileIsWrittenEncryptedAndReadBack() throws Exception {
        File file = File.createTempFile("batchuser", ".usr");
        // The user id has the form number=name, and the read-back shows that only the part after
        // '=' becomes the username.
        BatchUserConsoleApp.main(new String[] {"-userid", "10=batch", "-password", "s3cret", "-permissions",
            "canExecuteSynchronizationServices,canEditWorkItem", "-usergroups", "BetaBrokers", "-encryption_type", "AES",
            "-outfile", file.getPath()});
        // The reading side builds its own AES agent with the keystore key resource to wrap in the
        // credentials agent.
        IEncryptionAgent agent = new EncryptionAgentFactory(IEncryptionAgent.EncryptionType.AES).create();
        agent.setKey(new FileResource("(asResource)keystore/acsi.key"));
        CredentialsAgent credentials = new CredentialsAgent(agent);
        BatchUser stored = BatchUserManager.get().readUser(new FileResource(file.getPath()), credentials, true);
        // With true, the stored password comes back still encrypted and equals s3cret encrypted
        // with the username. With false, it comes back as plain text.
        assertEquals(credentials.encrypt("s3cret", "batch"), stored.getPassword());
        BatchUser user = BatchUserManager.get().readUser(new FileResource(file.getPath()), credentials, false);
        assertEquals("batch", user.getUsername());
        assertEquals("s3cret", user.getPassword());
        assertEquals(Arrays.asList("canExecuteSynchronizationServices", "canEditWorkItem"), user.getPermissions());
        assertTrue(file.delete());
        try {
            // A user id with no '=' makes main throw IllegalArgumentException with a message about
            // the missing sign.
            BatchUserConsoleApp.main(new String[] {"-userid", "batch", "-password", "x"});
            fail("a user id without '=' is refused");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("expected to contain an '=' sign"));
        }
    }

    @Test
    public void streamOfAnotherClassIsNotReadAsBatchUser() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A serialized Date is given to readUser. It must fail with InvalidClassException
            // carrying REJECTED, which is how Java's serialization filter reports a class it
            // refuses.
            out.writeObject(new Date(0));
        }
        try {
            BatchUserManager.get().readUser(new ByteArrayInputStream(bytes.toByteArray()), CredentialsAgent.get(), true);
            fail("only a batch user is read");
        } catch (InvalidClassException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("REJECTED"));
        }
    }

    @Test
    public void ssoAssistantEncryptsAndDecrypts() throws Exception {
        // System.out is swapped for a buffer so the printed lines can be checked, and restored in
        // finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SSOAssistant.main(new String[] {"agent1", "src/test/resources/security/sso.properties"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8.name());
        // Both encrypted values start with '||', and the backend password from the properties file
        // must not appear in plain text.
        assertTrue(text, text.contains("agent1 encrypted is '||"));
        assertTrue(text, text.contains("The backend password encrypted is '||"));
        assertFalse(text, text.contains("dc-backend-secret"));
        assertTrue(text, text.contains("Successful encryption and then decryption"));
    }
}
