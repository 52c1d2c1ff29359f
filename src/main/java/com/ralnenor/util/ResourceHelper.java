package com.ralnenor.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the app's resources by name, since the SDK ships no R class of its own.
 */
public final class ResourceHelper
{
    private ResourceHelper()
    {
    }

    /** The id of the resource of this type ("string", "raw", ...) and name; throws if there is none. */
    public static int getIdentifier(final Context context, final String type, final String name)
    {
        final int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier returns 0 for an unknown name. Throwing keeps a 0 id from being used
        // later.
        if (id == 0)
        {
            throw new Resources.NotFoundException(type + "/" + name);
        }
        return id;
    }
}
