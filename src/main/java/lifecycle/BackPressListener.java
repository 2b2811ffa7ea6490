/*
 * Callback with the single method handleBack, run when the back key is pressed.
 */
package lifecycle;

/**
 * Something that reacts to the back key.
 */
public interface BackPressListener {

	void handleBack();
}
