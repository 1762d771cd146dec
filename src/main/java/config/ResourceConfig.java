/*
 * Where the game's resources live inside the application JAR; ResourceLoader builds its sprite
 * names and image paths from this prefix, which must equal GameCanvas's resourcePath.
 */
package config;

public class ResourceConfig {
    public static String resourcePath = "/211_240x320_N7370/";
}
