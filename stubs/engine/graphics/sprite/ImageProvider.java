/*
 * Stand-in for the sprite library's image callback, written from its callers: Button.load asks
 * it for the image of each slot of an .anu file. ResourceLoader implements it.
 */
package engine.graphics.sprite;

import javax.microedition.lcdui.Image;

public interface ImageProvider {
    /**
     * returns the images for slot index of the sprite file sprName (the full resource path);
     * Button uses element [0], which may be null
     */
    Image[] loadImages(String sprName, int index);
}
