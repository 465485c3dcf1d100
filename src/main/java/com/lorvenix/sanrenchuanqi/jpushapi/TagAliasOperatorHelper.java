package com.lorvenix.sanrenchuanqi.jpushapi;

/**
 * Numbers the alias and tag operations sent to JPush, so their results can be told apart.
 */
public class TagAliasOperatorHelper {
    /**
     * Numbering starts at 1 and is shared by every operation in the process.
     */
    public static int sequence = 1;
}
