/*
 * Declares the plugin's two option keys, each with a display name, a description and a value type,
 * and supplies their defaults: the feature switched on and a JSpecify Nullable annotation type.
 * The pass reads the switch as a boolean, and it reads the type string as the annotation's class
 * name.
 */
package net.neoforged.vineflower.equals;

import org.jetbrains.java.decompiler.api.DecompilerOption;
import org.jetbrains.java.decompiler.api.plugin.PluginOptions;
import org.jetbrains.java.decompiler.main.extern.IFernflowerPreferences;

public interface NullableEqualsOptions {
    @IFernflowerPreferences.Name("Add Nullable annotations to Object#equals() parameter")
    @IFernflowerPreferences.Description("Marks the parameter of equals(Object) overrides with a Nullable annotation.")
    @IFernflowerPreferences.Type(DecompilerOption.Type.BOOLEAN)
    String NULLABLE_EQUALS = "nullable-equals";
    @IFernflowerPreferences.Name("Nullable annotation type")
    @IFernflowerPreferences.Description("Internal name, with slashes, of the annotation added to the equals(Object) parameter.")
    @IFernflowerPreferences.Type(DecompilerOption.Type.STRING)
    String NULLABLE_TYPE = "nullable-equals-anno-type";

    static void addDefaults(PluginOptions.AddDefaults cons) {
        cons.addDefault(NULLABLE_EQUALS, "1");
        // The value is an internal name with slashes, so it can be used directly as the annotation
        // class name on the parameter.
        cons.addDefault(NULLABLE_TYPE, "org/jspecify/annotations/Nullable");
    }
}
