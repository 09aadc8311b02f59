// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

import aQute.bnd.annotation.metatype.Meta;

import java.util.List;

/**
 * Describes one parameter that a route's ping takes.
 */
public class ParameterDescription {

    private final String name;
    private final String caption;
    private final String description;
    private final boolean required;
    private final Meta.Type type;
    private List<Object> possibleValues;

    public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type) {
        this.name = name;
        this.caption = caption;
        this.description = description;
        this.required = required;
        this.type = type;
    }

    public List<Object> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(List<Object> possibleValues) {
        this.possibleValues = possibleValues;
    }
}
