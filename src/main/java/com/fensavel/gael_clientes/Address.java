/*
 * Holds one suggested address: its name, code, notes and a reference flag. The name and notes
 * getters never return null. They return an empty string instead, and their setters store an empty
 * string when given null.
 */
package com.fensavel.gael_clientes;

public class Address
{
    private String name;
    private String code;
    /**
     * Chooses the row icon in AutoCompleteAdapter: the reference image when true, the street image
     * otherwise.
     */
    private boolean reference;
    private String notes;

    public Address()
    {
    }

    public String getCode()
    {
        return code;
    }

    @SuppressWarnings("unused")
    public void setCode(String code)
    {
        this.code = code;
    }

    public String getNotes()
    {
        return notes != null ? notes : "";
    }

    public String getName()
    {
        return name != null ? name : "";
    }

    public void setName(String name)
    {
        this.name = name != null ? name : "";
    }

    public boolean isReference()
    {
        return reference;
    }

    public void setReference(boolean reference)
    {
        this.reference = reference;
    }

    public void setNotes(String notes)
    {
        this.notes = notes != null ? notes : "";
    }

    public void setDescription(String description)
    {
    }
}
