package settings;

public class GameSettings {
	/**
	 * Below 0 until the SIM country has been checked.
	 */
	public static int region = -1;
	/**
	 * 0 picks the 20-pixel font, any other value the 24-pixel font.
	 */
	public static int displayMode;

	public GameSettings(int kind) {
	}
}
