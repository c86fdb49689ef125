/*
 * Holds one named deployment parameter as a raw string and reads it as text, boolean or integer on
 * demand. The name is fixed at construction; the value can be replaced.
 */
package se.selmerex.revival.plugin.deployment;

import android.text.TextUtils;

import se.selmerex.util.Util;

public class DeployParameter {
    private final String name;
    private String value;

    public DeployParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isValueEmpty() {
        return TextUtils.isEmpty(value);
    }

    public boolean getValueAsBoolean() {
        // false is passed to Util as the fallback.
        return Util.booleanFromString(value, false);
    }

    public int getValueAsInteger() {
        try {
            // Trims first, so " 42 " gives 42. Non-numeric text such as "4x", or a null value,
            // lands in the catch and gives 0.
            return Integer.parseInt(value.trim());
        } catch(Exception e) {
            return 0;
        }
    }
}
