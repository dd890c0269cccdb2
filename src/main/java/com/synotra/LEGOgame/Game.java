/*
 * Declares an empty final class with no fields or methods.
 */
package com.synotra.LEGOgame;

public final class Game
{
}
