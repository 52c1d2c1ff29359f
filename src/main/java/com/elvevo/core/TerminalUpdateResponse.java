/*
 * Holds a response's three groups of requested terminal setting changes: create, delete and
 * update. calcHash passes each group to appendObjectToHash in that order, then returns the result
 * of the parent class's calcHash.
 */
package com.elvevo.core;

/**
 * 
 *         List of requested terminal setting updates
 *       
 * 
 */
class TerminalUpdateResponse extends ProtectedMethod
{
    @RuntimeMarker
    protected TerminalUpdateResponse$SettingCreate settingCreate;
    @RuntimeMarker
    protected TerminalUpdateResponse$SettingDelete settingDelete;
    @RuntimeMarker
    protected TerminalUpdateResponse$SettingUpdate settingUpdate;

    public TerminalUpdateResponse()
    { }

    public TerminalUpdateResponse(String jsonResponse)
    {
        super(jsonResponse);
    }

    @Override
    public String calcHash()
    {
        appendObjectToHash(settingCreate);
        appendObjectToHash(settingDelete);
        appendObjectToHash(settingUpdate);
        return super.calcHash();
    }

}
