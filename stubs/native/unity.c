/*
 * Stand-in for Unity's engine library (libunity.so): MainActivity loads it before it creates the
 * player, and the player stand-in in stubs/java needs nothing from it.
 */
