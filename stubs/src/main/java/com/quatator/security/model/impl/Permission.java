// Stand-in for the host platform's com.quatator.security.model.impl.Permission: a named right from the permission table.
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named right (a row of the permission table).
 */
public class Permission implements IPermission, Serializable {

    private static final long serialVersionUID = 1L;

    private final Id id;

    private final String name;

    private String description;

    public Permission(Id id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Id getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Permission && Objects.equals(id, ((Permission) other).id)
                && Objects.equals(name, ((Permission) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
