/*
 * Builds a table from JsonToken ordinals to small case numbers, so code can switch on a token by
 * integer.
 */
package app.network.json;

import android.util.JsonToken;

/**
 * Maps JsonToken ordinals to the case indices used when switching over a token.
 */
public final class JsonTokenSwitchMap {
    public static final int[] $SwitchMap$android$util$JsonToken;

    static {
        // Sized to all JsonToken constants; tokens not set below, such as NAME, keep the default
        // 0.
        $SwitchMap$android$util$JsonToken = new int[JsonToken.values().length];
        $SwitchMap$android$util$JsonToken[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        $SwitchMap$android$util$JsonToken[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        // For example, a BOOLEAN token's ordinal looks up case 3 here.
        $SwitchMap$android$util$JsonToken[JsonToken.BOOLEAN.ordinal()] = 3;
        $SwitchMap$android$util$JsonToken[JsonToken.NULL.ordinal()] = 4;
        $SwitchMap$android$util$JsonToken[JsonToken.NUMBER.ordinal()] = 5;
        $SwitchMap$android$util$JsonToken[JsonToken.STRING.ordinal()] = 6;
    }
}
