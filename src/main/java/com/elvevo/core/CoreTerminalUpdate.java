/*
 * Collects terminal settings into three separate lists, one per operation; each add appends, so
 * duplicates and nulls are kept in call order.
 */
package com.elvevo.core;

import java.util.ArrayList;

/**
 * Terminal settings to create, update and delete; taxes and tips are given as CoreTax and CoreTip.
 */
public class CoreTerminalUpdate {
    /**
     * The lists start empty and are never null, so getters on a fresh update return empty lists.
     */
    private ArrayList<CoreSetting> settingCreate = new ArrayList<CoreSetting>();
    private ArrayList<CoreSetting> settingUpdate = new ArrayList<CoreSetting>();
    private ArrayList<CoreSetting> settingDelete = new ArrayList<CoreSetting>();

    public void addSettingCreate(CoreSetting setting) {
        settingCreate.add(setting);
    }
    public void addSettingUpdate(CoreSetting setting) {
        settingUpdate.add(setting);
    }
    public void addSettingDelete(CoreSetting setting) {
        settingDelete.add(setting);
    }

    /**
     * Getters return the live lists, not copies, so changes made through them alter this update.
     */
    public ArrayList<CoreSetting> getSettingCreate() {
        return settingCreate;
    }
    public ArrayList<CoreSetting> getSettingUpdate() {
        return settingUpdate;
    }
    public ArrayList<CoreSetting> getSettingDelete() {
        return settingDelete;
    }
}
