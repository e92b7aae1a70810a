/*
 * Pairs each bracketed text token with a drawable resource id, so getEmotionByName can turn a
 * token back into a constant and getRes gives its image.
 */
package com.lt.econimics.model.enums;

import com.lt.econimics.R;

public enum  Emotion {
    HUG("[拥抱]", R.drawable.hug), KISS("[示爱]", R.drawable.kiss), LOL("[呲牙]", R.drawable.lol), LOVELINESS("[可爱]", R.drawable.loveliness),
    MAD("[折磨]", R.drawable.mad), SAD("[难过]", R.drawable.sad), SWEAT("[流汗]", R.drawable.sweat), BIGGRIN("[憨笑]", R.drawable.biggrin),
    CRY("[大哭]", R.drawable.cry), FUNK("[惊恐]", R.drawable.funk), HANDSHAKE("[握手]", R.drawable.handshake), HUFFY("[发怒]", R.drawable.huffy),
    SHOCKED("[惊讶]", R.drawable.shocked), SHY("[害羞]", R.drawable.shy), SMILE("[微笑]", R.drawable.smile), TITTER("[偷笑]", R.drawable.titter),
    TONGUE("[调皮]", R.drawable.tongue), VICTORY("[胜利]", R.drawable.victory);
    /**
     * Package-private and assigned once in the constructor, so each constant's token and resource
     * stay fixed.
     */
    String name;
    int res;

    Emotion(String _name, int _res) {
        name = _name;
        res = _res;
    }

    public int getRes() {
        return res;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan of values() using exact, case-sensitive equals. A token such as [微笑] returns
     * SMILE, while an unknown or null name matches nothing and returns null, which callers must
     * check.
     */
    public static Emotion getEmotionByName(String name) {

        for (Emotion e : Emotion.values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }

        return null;
    }

}
