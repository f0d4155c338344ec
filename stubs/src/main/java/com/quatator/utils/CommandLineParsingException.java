// Stand-in for the host platform's com.quatator.utils.CommandLineParsingException: a command line the parser cannot read.
package com.quatator.utils;

/**
 * A command line with an unknown option or a value without an option.
 */
public class CommandLineParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandLineParsingException(String message) {
        super(message);
    }
}
