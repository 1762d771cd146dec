/*
 * Maps a sprite file name and an image index to one loaded image, serving as the image source for
 * the sprite engine through the ImageProvider interface. A single shared instance is handed out by
 * get, and every lookup goes through loadImages, which compares the requested name against
 * a fixed list of names built from ResourceConfig.resourcePath. It then picks a PNG by index and
 * loads it with loadImage. No state is kept between calls, so each call reloads the image from the
 * resource path. Lookups that match nothing leave the result slot null instead of failing.
 */
package ranger;

import engine.graphics.sprite.ImageProvider;
import config.ResourceConfig;
import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ImageProvider {
	/**
	 * the one shared loader; it stays null until get is first called
	 */
	private static ResourceLoader instance;
	
	/**
	 * private so that get is the only way to obtain a loader
	 */
	private ResourceLoader(){}
	
	/**
	 * the loader is created on the first call, and every later call returns that same object
	 */
	public static ResourceLoader get() {
		if(instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}
	
	/**
	 * returns an array that always has length 1, whose single slot holds the image for this sprite
	 * name and index; for example, with sprName equal to resourcePath + "menu.anu" and index 3,
	 * the slot gets menu.png; an unknown name, an index with no branch (such as 1 for
	 * "sword.anu"), or a failed load all leave the slot null, and a null sprName throws
	 * NullPointerException from equals
	 */
	public final Image[] loadImages(String sprName, int index) {
		// the same prefix is added to both the compared names and the loaded file paths, so
		// callers must pass the full prefixed name, not the bare file name
		String r = ResourceConfig.resourcePath;
		// the array is created up front, so an unmatched request still returns a non-null array
		Image[] images = new Image[1];
           // the names are tested in order and only the first match is used; each name appears
           // once, so the order does not change the result
           if (sprName.equals(r+"mp1001.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1001.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp1002.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"mp1005.png");
              }
          } else if (sprName.equals(r+"mp1011.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1011.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp1012.png");
              }
          } else if (sprName.equals(r+"mp1101.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1101.png");
              }
          } else if (sprName.equals(r+"mp1501.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1501.png");
              }
          } else if (sprName.equals(r+"mp1801.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1801.png");
              }
          } else if (sprName.equals(r+"mp1811.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1811.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp1812.png");
              }
          } else if (sprName.equals(r+"mp1821.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1821.png");
              }
          } else if (sprName.equals(r+"mp1831.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1831.png");
              }
          } else if (sprName.equals(r+"mp1841.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1841.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp1842.png");
              }
          } else if (sprName.equals(r+"mp1851.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1851.png");
              } else if (index == 1) {
                  // screen-ice.png is loaded by several sprite names ("mp1851.anu", "scena.anu"
                  // and "screen.anu"), and each call creates a fresh Image for it
                  images[ 0] = loadImage(r+"screen-ice.png");
              }
          } else if (sprName.equals(r+"mp1861.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp1011.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp1012.png");
              }
          } else if (sprName.equals(r+"mp2001.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp2001.png");
              }
          } else if (sprName.equals(r+"mp2011.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp2011.png");
              }
          } else if (sprName.equals(r+"mp2201.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp2201.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"mp2202.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"mp2203.png");
              }
          } else if (sprName.equals(r+"mp2301.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp2301.png");
              }
          }else if (sprName.equals(r+"mp2302.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"mp2302.png");
              }
          }  else if (sprName.equals(r+"menu.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"menu-pen.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"menu-ask.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"menu-words.png");
              } else if (index == 3) {
                  images[ 0] = loadImage(r+"menu.png");
              }
          } else if (sprName.equals(r+"logo.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"logo-main.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"logo-ball.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"logo.png");
              } else if (index == 3) {
                  images[ 0] = loadImage(r+"logo-frame.png");
              }
          } else if (sprName.equals(r+"scena.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"scena-01.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"scena-02.png");
              } else if (index == 2) {
                  // index 2 of the scene sprite reuses mp1012.png, the same file as index 1 of
                  // "mp1011.anu"
                  images[ 0] = loadImage(r+"mp1012.png");
              } else if (index == 3) {
                  images[ 0] = loadImage(r+"screen-ice.png");
              } else if (index == 4) {
                  images[ 0] = loadImage(r+"scena-half.png");
              } else if (index == 5) {
                  images[ 0] = loadImage(r+"scena-03.png");
              } else if (index == 6) {
                  images[ 0] = loadImage(r+"scena-04.png");
              } else if (index == 7) {
                  images[ 0] = loadImage(r+"scena-role.png");
              }
          } else if (sprName.equals(r+"sword.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"sword.png");
              }
          } else if (sprName.equals(r+"quest.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"quest-halo.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"quest-blade.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"quest.png");
              }
          } else if (sprName.equals(r+"main.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"main.png");
              }
          } else if (sprName.equals(r+"head.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"head.png");
              }
          }else if (sprName.equals(r+"half.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half.png");
              }
          } else if (sprName.equals(r+"num.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"num.png");
              }
          }else if (sprName.equals(r+"exp.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"exp.png");
              }
          }else if (sprName.equals(r+"combo.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"combo.png");
              }
          }
          else if (sprName.equals(r+"share.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"share.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"share-blood.png");
              } else if (index == 2) {
                  images[ 0] = loadImage(r+"share-blade.png");
              }
          } else if (sprName.equals(r+"screen.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"screen-ice.png");
              } else if (index == 1) {
                  images[ 0] = loadImage(r+"screen-water.png");
              }
          }else if (sprName.equals(r+"alert.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"alert.png");
              }
          }else if (sprName.equals(r+"pick.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"pick.png");
              }
          }else if (sprName.equals(r+"add.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"add.png");
              }
          }else if (sprName.equals(r+"sun.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"sun.png");
              }
          }
					else if (sprName.equals(r+"guide.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"guide.png");
              }
          }
					else if (sprName.equals(r+"map.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"map.png");
              }
          }
					else if (sprName.equals(r+"half-01.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-01.png");
              }
          }
					else if (sprName.equals(r+"half-02.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-02.png");
              }
          }
					else if (sprName.equals(r+"half-04.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-04.png");
              }
          }
					else if (sprName.equals(r+"half-05.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-05.png");
              }
          }
					else if (sprName.equals(r+"half-06.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-06.png");
              }
          }
					else if (sprName.equals(r+"half-08.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-08.png");
              }
          }
					else if (sprName.equals(r+"half-09.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-09.png");
              }
          }
					else if (sprName.equals(r+"half-10.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-10.png");
              }
          }
					else if (sprName.equals(r+"half-11.anu")) {
              if (index == 0) {
                  images[ 0] = loadImage(r+"half-02.png");
              }
          }
					else if(sprName.equals(r+"score.anu")){
              if (index == 0) {
                  images[0] = loadImage(r+"menu-score.png");
              }
					}
   // the slot may still be null here, and callers have to check for it
   return images;
}
	
	/**
	 * loads one image from the application resources by path, or returns null when loading fails
	 */
	private static Image loadImage(String path) {
    try {
        // Image.createImage(String) reads a resource from the application archive and throws
        // IOException if the resource is missing or cannot be decoded
        return Image.createImage(path);
    } catch (Exception exception) {
        // the failure is only printed, and the null return is passed on to the caller's array slot
        exception.printStackTrace();
        return null;
    }
}
}
