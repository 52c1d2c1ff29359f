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
        // No fields are appended here, so the three setting results never affect this hash. Only
        // what the base class appends counts.
        return super.calcHash();
    }

}
