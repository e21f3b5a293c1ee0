/*
 * An empty class with no fields or methods.
 */
package com.qualator.tiltr.Models;

public class SavedVideoForLater {
}
