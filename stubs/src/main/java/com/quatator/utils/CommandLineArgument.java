// Stand-in for the host platform's com.quatator.utils.CommandLineArgument: one "-name [value]" option of a console program.
package com.quatator.utils;

/**
 * One {@code -name [value]} option of a console program, with a default value.
 */
public class CommandLineArgument {

    private final String name;

    private final int key;

    private final String defaultValue;

    private boolean present;

    private String value;

    public CommandLineArgument(String name, int key, String defaultValue) {
        this.name = name;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    String getName() {
        return name;
    }

    int getKey() {
        return key;
    }

    void set(String givenValue) {
        this.present = true;
        this.value = givenValue;
    }

    /**
     * @return whether the option was on the command line
     */
    public boolean isPresent() {
        return present;
    }

    /**
     * @return the value given, or the default when the option was absent or had no value
     */
    public String getValue() {
        return value != null ? value : defaultValue;
    }
}
