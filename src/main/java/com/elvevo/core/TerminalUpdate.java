package com.elvevo.core;

/**
 * 
 *         Specification of submission to terminalUpdate endpoint.
 *   
 */

class TerminalUpdate extends ProtectedMethod{

    protected Account account;
    @RuntimeMarker
    protected TerminalUpdate$SettingCreate settingCreate;
    @RuntimeMarker
    protected TerminalUpdate$SettingDelete settingDelete;
    @RuntimeMarker
    protected TerminalUpdate$SettingUpdate settingUpdate;

    public TerminalUpdate() {}

    @Override
    public String calcHash()
    {

        // Fields are appended in a fixed order: account first, then create, delete and update.
        // Reordering these calls changes the hash even when the data is the same.
        appendObjectToHash(this.account);
        // The three setting lists go through appendArrayToHash with no null check, unlike the
        // response classes. Unset containers reach the hash helper as null.
        appendArrayToHash(this.settingCreate);
        appendArrayToHash(this.settingDelete);
        appendArrayToHash(this.settingUpdate);

        // The base calcHash is called last, after every field has been appended.
        return super.calcHash();
    }

    /**
     * Terminal specific authentication credentials
     * 
     * @param value
     *     allowed object is 
     *     {@link Account }
     *     
     */
    public void setAccount(Account value) {
        this.account = value;
    }

    /**
     * Container for multiple settings to be created
     * 
     * @param value
     *     allowed object is 
     *     {@link TerminalUpdate$SettingCreate }
     *     
     */
    public void setSettingCreate(TerminalUpdate$SettingCreate value) {
        this.settingCreate = value;
    }

    /**
     * Container for multiple settings to be deleted
     * 
     * @param value
     *     allowed object is 
     *     {@link TerminalUpdate$SettingDelete }
     *     
     */
    public void setSettingDelete(TerminalUpdate$SettingDelete value) {
        this.settingDelete = value;
    }

    /**
     * Container for multiple settings to be updated
     * 
     * @param value
     *     allowed object is 
     *     {@link TerminalUpdate$SettingUpdate }
     *     
     */
    public void setSettingUpdate(TerminalUpdate$SettingUpdate value) {
        this.settingUpdate = value;
    }

}
