/*
 * Stand-in for the ad network's placement sizes, which this project does not have; only the size
 * the web screen asks for.
 */
package com.mivorio.dev614087.app1011310;

public class AdPlacement {

    public enum AdPlacementSize {
        STANDARD
    }
}
