package app.login;

/**
 * Marks the screen whose login inputs KeyboardLayoutListener reads.
 */
public interface LoginListener {
}
