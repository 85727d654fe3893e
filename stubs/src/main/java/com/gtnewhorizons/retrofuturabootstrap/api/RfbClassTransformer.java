// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package com.gtnewhorizons.retrofuturabootstrap.api;

import java.util.jar.Manifest;

public interface RfbClassTransformer {
    String id();

    boolean shouldTransformClass(ExtensibleClassLoader loader, Context context, Manifest manifest,
            String className, ClassNodeHandle classNode);

    /** Returns true when the class was changed. */
    default boolean transformClassIfNeeded(ExtensibleClassLoader loader, Context context, Manifest manifest,
            String className, ClassNodeHandle classNode) {
        return false;
    }

    /** Where the class is being loaded. */
    enum Context { CLASS_LOADER }
}
