/*
 * Declares an empty public class with no fields or behaviour.
 */
package com.torradex.blazingtv

class GameStoreGameExternalSyntheticBackport0 {
}
