package com.ixlelix.lagunikeardilaoffline;

/**
 * How tracks are played: STREAM plays them from where they are.
 */
public enum PlayerType {
    STREAM
}
