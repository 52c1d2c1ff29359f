/*
 * Maps each SuperUserMode ordinal to a case number: PRODUCTION 1, STAGING 2 and CUSTOM 3, with any
 * other constant left at 0. Each store is guarded by its own NoSuchFieldError catch.
 */
package com.ralnenor.models;

class SuperUserModeSwitchMap
{
    static final int[] $SwitchMap$com$ralnenor$models$SuperUserMode = new int[SuperUserMode.values().length];

    static
    {
        try {
            $SwitchMap$com$ralnenor$models$SuperUserMode[SuperUserMode.PRODUCTION.ordinal()] = 1;
        } catch ( NoSuchFieldError e ) {
        }

        try {
            $SwitchMap$com$ralnenor$models$SuperUserMode[SuperUserMode.STAGING.ordinal()] = 2;
        } catch ( NoSuchFieldError e ) {
        }

        try {
            $SwitchMap$com$ralnenor$models$SuperUserMode[SuperUserMode.CUSTOM.ordinal()] = 3;
        } catch ( NoSuchFieldError e ) {
        }
    }
}
