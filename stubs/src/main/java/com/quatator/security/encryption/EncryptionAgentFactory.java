// Stand-in for the host platform's com.quatator.security.encryption.EncryptionAgentFactory: creates an encryption agent of a type.
package com.quatator.security.encryption;

import com.quatator.security.exception.SecurityException;

/**
 * Creates an encryption agent of a cipher type: the class named (when given) or the platform's own.
 */
public class EncryptionAgentFactory {

    private final String agentClassName;

    private final IEncryptionAgent.EncryptionType encryptionType;

    public EncryptionAgentFactory(String agentClassName, IEncryptionAgent.EncryptionType encryptionType) {
        this.agentClassName = agentClassName;
        this.encryptionType = encryptionType;
    }

    public EncryptionAgentFactory(IEncryptionAgent.EncryptionType encryptionType) {
        this(null, encryptionType);
    }

    /**
     * @return a new agent of the type, without a key yet
     */
    public IEncryptionAgent create() throws SecurityException {
        if (agentClassName == null || agentClassName.trim().isEmpty()) {
            return new CipherEncryptionAgent(encryptionType);
        }
        try {
            IEncryptionAgent agent = (IEncryptionAgent) Class.forName(agentClassName.trim())
                    .getDeclaredConstructor().newInstance();
            agent.setEncryptionType(encryptionType);
            return agent;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SecurityException(e);
        }
    }
}
