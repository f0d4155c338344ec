// Stand-in for the host platform's com.quatator.utils.CommandLineParser: reads "-name [value]" options.
package com.quatator.utils;

/**
 * Reads {@code -name [value]} options: a token after an option that does not start with {@code -} is its value.
 */
public class CommandLineParser {

    private final CommandLineArgument[] arguments;

    public CommandLineParser(CommandLineArgument[] arguments) {
        this.arguments = arguments;
    }

    /**
     * @throws CommandLineParsingException for an unknown option or a value without an option
     */
    public void parse(String[] args) throws CommandLineParsingException {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                throw new CommandLineParsingException("Value without an option: " + args[i]);
            }
            CommandLineArgument argument = find(args[i].substring(1));
            if (argument == null) {
                throw new CommandLineParsingException("Unknown option: " + args[i]);
            }
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
            argument.set(hasValue ? args[++i] : null);
        }
    }

    private CommandLineArgument find(String name) {
        for (CommandLineArgument argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * @return the option with that key
     */
    public CommandLineArgument getCommandLineArgument(int key) {
        for (CommandLineArgument argument : arguments) {
            if (argument.getKey() == key) {
                return argument;
            }
        }
        throw new IllegalArgumentException("No option with key " + key);
    }
}
