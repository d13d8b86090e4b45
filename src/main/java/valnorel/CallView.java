/*
 * Marker type that presenters receive as their view in setModel and onRelease.
 */
package valnorel;

public interface CallView {
}
