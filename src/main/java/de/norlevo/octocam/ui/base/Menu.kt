/*
 * Declares an empty, final class with no members, state or behavior.
 */
package de.norlevo.octocam.ui.base

class Menu
