/*
 * Hands out RenderScript contexts. From Android M on, each call creates a new one; on older
 * versions one shared context is created lazily and reused.
 */
package com.evdelin.util;

import android.content.Context;
import android.os.Build;
import android.renderscript.RenderScript;

public class RenderScriptHolder {

    private static RenderScript sharedScript;

    public static synchronized RenderScript getScript(Context context) {
        RenderScript script;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            script = RenderScript.create(context);
        } else {
            if (sharedScript == null) {
                sharedScript = RenderScript.create(context);
            }
            script = sharedScript;
        }
        return script;
    }

    /**
     * From M on it releases every context and ignores errors; on older versions it destroys the
     * shared context, so the next getScript creates a fresh one.
     */
    public static synchronized void release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                RenderScript.releaseAllContexts();
            } catch (Exception ignored) {
            }
        } else if (sharedScript != null) {
            sharedScript.destroy();
            sharedScript = null;
        }
    }
}
